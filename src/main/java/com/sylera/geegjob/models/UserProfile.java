/*
 * Holds the signed-in user's profile fields and maps them to and from the server's JSON. loadJSON
 * fills fields from a reply but touches only keys that are present, so it can be applied on top of
 * earlier values. registrationJSONObject and updateProfileJSONOject build request bodies from the
 * current fields. The premium date is parsed with Helpers.serverDateTimeFormatter and shown with
 * Helpers.premiumUntildisplayDateFormatter; it has no setter, so only loadJSON changes it.
 */
package com.sylera.geegjob.models;

import com.sylera.geegjob.helpers.Helpers;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's own profile: read from get-user-profile, sent with set-user-profile, and
 * (name, e-mail, password) with user-registration.
 */
public class UserProfile implements Serializable {

    private String firstName;
    private String lastName;
    private String email;
    /**
     * Has a setter but no getter, and loadJSON never sets it, so it stays null on a profile that
     * was only loaded; only registrationJSONObject reads it.
     */
    private String password;
    private String phone;
    private String invoiceName;
    private String postalCode;
    private String city;
    /**
     * Maps to the JSON key "address", not "address1", both when reading and when building the
     * update body.
     */
    private String address1;
    private String address2;
    private String stateOrProvince;
    private String country;
    /**
     * Null while the user has no premium subscription (or the server sent none).
     */
    private DateTime premiumUntilDate;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getInvoiceName() {
        return invoiceName;
    }

    public void setInvoiceName(String invoiceName) {
        this.invoiceName = invoiceName;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getStateOrProvince() {
        return stateOrProvince;
    }

    public void setStateOrProvince(String stateOrProvince) {
        this.stateOrProvince = stateOrProvince;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * The premium end date as a medium date with short time in the device's zone, or null when
     * there is none.
     */
    public String getPremiumUntilDateAsString() {
        // Checked first because the formatter cannot print a null instant.
        if (premiumUntilDate == null) {
            return null;
        }
        return Helpers.premiumUntildisplayDateFormatter.print(premiumUntilDate);
    }

    /**
     * Reads the get-user-profile reply: "first_name", "last_name", "email", "phone",
     * "invoice_name", "postal_code", "city", "address", "address2", "state_or_province", "country"
     * and "premium_until" (server date-time; empty or unparsable means none). Every key is
     * optional and an absent key keeps the current value. False only on a JSONException.
     */
    public Boolean loadJSON(JSONObject data) {
        try {
            // Each has() guard means an absent key leaves the field untouched rather than
            // overwriting it. A key that is present is stored as whatever
            // Helpers.getStringFromJSONObject returns for it.
            if (data.has("first_name"))
                setFirstName(Helpers.getStringFromJSONObject(data, "first_name"));
            if (data.has("last_name"))
                setLastName(Helpers.getStringFromJSONObject(data, "last_name"));
            if (data.has("email"))
                setEmail(Helpers.getStringFromJSONObject(data, "email"));
            if (data.has("phone"))
                setPhone(Helpers.getStringFromJSONObject(data, "phone"));
            if (data.has("invoice_name"))
                setInvoiceName(Helpers.getStringFromJSONObject(data, "invoice_name"));
            if (data.has("postal_code"))
                setPostalCode(Helpers.getStringFromJSONObject(data, "postal_code"));
            if (data.has("city"))
                setCity(Helpers.getStringFromJSONObject(data, "city"));
            if (data.has("address"))
                setAddress1(Helpers.getStringFromJSONObject(data, "address"));
            if (data.has("address2"))
                setAddress2(Helpers.getStringFromJSONObject(data, "address2"));
            if (data.has("state_or_province"))
                setStateOrProvince(Helpers.getStringFromJSONObject(data, "state_or_province"));
            if (data.has("country"))
                setCountry(Helpers.getStringFromJSONObject(data, "country"));

            if (data.has("premium_until")) {
                String premiumUntilString = Helpers.getStringFromJSONObject(data, "premium_until");
                // Reset before parsing, so a present but empty or unparsable "premium_until"
                // clears an earlier date instead of keeping it. For example, a profile that had a
                // date and reloads with "" ends up with null.
                premiumUntilDate = null;
                if (premiumUntilString != null && premiumUntilString.length() > 0) {
                    try {
                        // A parse failure is caught here, inside the outer try. It is only logged:
                        // the date stays null, the remaining keys are already read, and the method
                        // still returns true.
                        premiumUntilDate = Helpers.serverDateTimeFormatter.parseDateTime(premiumUntilString);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (JSONException e) {
            // A JSONException stops reading at the failing key. Fields read before it keep their
            // new values, fields after it keep their old ones, and the caller gets false.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Body of user-registration: "first_name", "last_name", "email", "psw".
     */
    public JSONObject registrationJSONObject() {
        JSONObject postObject = new JSONObject();
        try {
            // Unlike the profile update body, this one carries the password, under "psw". A
            // failing put is only logged, and the object is returned with the keys put before the
            // failure.
            postObject.put("first_name", firstName);
            postObject.put("last_name", lastName);
            postObject.put("email", email);
            postObject.put("psw", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return postObject;
    }

    /**
     * Body of set-user-profile: the profile fields under the keys loadJSON reads (without
     * "premium_until"). Null fields are left out.
     */
    public JSONObject updateProfileJSONOject() {
        JSONObject postObject = new JSONObject();
        try {
            // The keys mirror those loadJSON reads, so a profile that was loaded, edited and sent
            // back keeps its key names; address1 again goes out as "address".
            postObject.put("first_name", firstName);
            postObject.put("last_name", lastName);
            postObject.put("email", email);
            postObject.put("phone", phone);
            postObject.put("invoice_name", invoiceName);
            postObject.put("postal_code", postalCode);
            postObject.put("city", city);
            postObject.put("address", address1);
            postObject.put("address2", address2);
            postObject.put("state_or_province", stateOrProvince);
            postObject.put("country", country);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return postObject;
    }
}
