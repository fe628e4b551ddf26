package sydavel.com.barionlibrary.models;

import java.io.Serializable;

/**
 * One error returned by the Sydavel API (an element of "Errors").
 */
public class SydavelError implements Serializable {

    private String description;

    public SydavelError(String description) {
        this.description = description;
    }

    /**
     * The text meant for the user.
     */
    public String getDescription() {
        return description;
    }
}
