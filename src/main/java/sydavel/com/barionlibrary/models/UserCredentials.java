/*
 * Pairs a person's name details with an email address. fromJsonObject returns null for a null
 * object and otherwise builds the name through NameInformation.fromJsonObject from the nested Name
 * object.
 */
package sydavel.com.barionlibrary.models;

import java.io.Serializable;

import org.json.JSONObject;

public class UserCredentials implements Serializable {

    private NameInformation name;
    private String email;

    public UserCredentials(NameInformation name, String email) {
        this.name = name;
        this.email = email;
    }

    public static UserCredentials fromJsonObject(JSONObject jsonObject) {
        UserCredentials result;
        if (jsonObject == null) {
            result = null;
        } else {
            NameInformation tempName = NameInformation.fromJsonObject(jsonObject
                    .optJSONObject("Name"));
            String tempEmail = jsonObject.optString("Email");
            result = new UserCredentials(tempName, tempEmail);
        }
        return result;
    }

}
