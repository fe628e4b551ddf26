/*
 * Describes one purchasable credit package read from server JSON and builds the payment
 * confirmation body for it. loadJSON fills the fields from the keys that are present, and
 * generateConfirmationJSONObject later sends back only creditToFill together with the payment ID
 * passed in.
 */
package com.sylera.geegjob.models;

import com.sylera.geegjob.helpers.Helpers;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditOption {
    private String creditName;
    private String creditPriceText;
    private String creditCurrency;
    private String productSKU;
    /**
     * Stays 0 unless credit_to_fill is loaded or set; the value goes unchanged into the
     * confirmation body.
     */
    private int creditToFill;

    public String getCreditName() {
        return creditName;
    }

    public void setCreditName(String creditName) {
        this.creditName = creditName;
    }

    public String getCreditPriceText() {
        return creditPriceText;
    }

    public void setCreditPriceText(String creditPriceText) {
        this.creditPriceText = creditPriceText;
    }

    public String getCreditCurrency() {
        return creditCurrency;
    }

    public void setCreditCurrency(String creditCurrency) {
        this.creditCurrency = creditCurrency;
    }

    public String getProductSKU() {
        return productSKU;
    }

    public void setProductSKU(String productSKU) {
        this.productSKU = productSKU;
    }

    public int getCreditToFill() {
        return creditToFill;
    }

    public void setCreditToFill(int creditToFill) {
        this.creditToFill = creditToFill;
    }

    public Boolean loadJSON(JSONObject data) {
        try {
            if (data.has("sku")) {
                this.setProductSKU(Helpers.getStringFromJSONObject(data, "sku"));
            }
            if (data.has("price")) {
                this.setCreditPriceText(Helpers.getStringFromJSONObject(data, "price"));
            }
            if (data.has("currency_code")) {
                this.setCreditCurrency(Helpers.getStringFromJSONObject(data, "currency_code"));
            }
            if (data.has("product_title")) {
                this.setCreditName(Helpers.getStringFromJSONObject(data, "product_title"));
            }
            if (data.has("credit_to_fill")) {
                // getInt reads a number or a numeric string; anything else throws JSONException,
                // so loadJSON returns false while the fields set above keep their new values.
                this.setCreditToFill(data.getInt("credit_to_fill"));
            }

        } catch (JSONException exp) {
            exp.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Builds a new object with payment_type fixed to "sydavel", the credit amount and the given
     * payment ID as payment_receipt; a JSONException from put reaches the caller instead of being
     * caught.
     */
    public JSONObject generateConfirmationJSONObject(String sydavelPaymentID) throws JSONException {
        JSONObject postObject = new JSONObject();
        postObject.put("payment_type", "sydavel");
        postObject.put("credit_to_fill", this.getCreditToFill());
        postObject.put("payment_receipt", sydavelPaymentID);
        return postObject;
    }
}
