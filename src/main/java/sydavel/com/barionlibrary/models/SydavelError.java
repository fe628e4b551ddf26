package sydavel.com.barionlibrary.models;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One error returned by the Sydavel API (an element of "Errors").
 */
public class SydavelError implements Serializable {

    private String errorCode;
    private String title;
    private String description;

    public SydavelError(String errorCode, String title, String description) {
        this.errorCode = errorCode;
        this.title = title;
        this.description = description;
    }

    /**
     * Null input gives null. Missing keys become "".
     */
    public static SydavelError fromJsonObject(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        return new SydavelError(jsonObject.optString("ErrorCode"),
                jsonObject.optString("Title"),
                jsonObject.optString("Description"));
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The text meant for the user.
     */
    public String getDescription() {
        return description;
    }
}
