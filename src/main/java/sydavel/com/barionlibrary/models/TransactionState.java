/*
 * Turns a transaction's JSON object into a read-only value with a time, an amount, the two parties
 * and the line items. fromJsonObject reads each key with org.json's opt methods, so missing keys
 * give empty strings, a null total or null parties instead of exceptions. It hands nested objects
 * to UserCredentials and SydavelProduct for their own parsing. After construction the instance has
 * only getters.
 */
package sydavel.com.barionlibrary.models;

import sydavel.com.barionlibrary.utils.Utils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionState implements Serializable {

    private String transactionId;
    private Date transactionTime;
    private BigDecimal total;
    private String comment;
    private String status;
    private String transactionType;
    private String posId;
    private String posTransactionId;
    private UserCredentials payer;
    private UserCredentials payee;
    private ArrayList<SydavelProduct> items;
    private String currency;
    private String relatedId;

    /**
     * Stores each argument as given, with no null checks, so gaps found while parsing pass
     * straight through to the getters.
     */
    public TransactionState(String transactionId, Date transactionTime, BigDecimal total, String comment, String status, String transactionType, String posId, String posTransactionId, UserCredentials payer, UserCredentials payee, ArrayList<SydavelProduct> items, String currency, String relatedId) {
        this.transactionId = transactionId;
        this.transactionTime = transactionTime;
        this.total = total;
        this.comment = comment;
        this.status = status;
        this.transactionType = transactionType;
        this.posId = posId;
        this.posTransactionId = posTransactionId;
        this.payer = payer;
        this.payee = payee;
        this.items = items;
        this.currency  = currency;
        this.relatedId = relatedId;
    }

    /**
     * Returns null for a null argument, so a caller that passes optJSONObject output for an absent
     * key gets null instead of an exception.
     */
    public static TransactionState fromJsonObject(JSONObject jsonObject) {
        TransactionState result;
        if (jsonObject == null) {
            result = null;
        } else {
            String tempTransactionId = jsonObject.optString("TransactionId");
            // The keys POSTransactionId and POSId are spelled with upper-case POS, unlike the
            // posTransactionId and posId field names.
            String tempPosTransactionId = jsonObject.optString("POSTransactionId");
            Date tempTransactionTime = Utils.parseJsonDate(jsonObject,"TransactionTime");
            // optDouble yields NaN when Total is missing or not numeric; the total is then null, as
            // BigDecimal.valueOf rejects NaN. valueOf goes through the double's shortest string, so
            // 0.1 becomes 0.1, not the longer binary expansion.
            double tempTotalDouble = jsonObject.optDouble("Total");
            BigDecimal tempTotal = Double.isNaN(tempTotalDouble) ? null : BigDecimal.valueOf(tempTotalDouble);
            String tempCurrency = jsonObject.optString("Currency");
            // optJSONObject gives null when Payer or Payee is missing or not an object, and
            // UserCredentials.fromJsonObject then returns null, so either party may be null.
            UserCredentials tempPayer = UserCredentials.fromJsonObject(jsonObject.optJSONObject("Payer"));
            UserCredentials tempPayee = UserCredentials.fromJsonObject(jsonObject.optJSONObject("Payee"));
            String tempComment = jsonObject.optString("Comment");
            String tempStatus = jsonObject.optString("Status");
            String tempTransactionType = jsonObject.optString("TransactionType");
            // The list is created even when Items is absent, so getItems returns an empty list
            // rather than null; an input with no Items key yields a list of size 0.
            ArrayList<SydavelProduct> tempItems = new ArrayList<>();
            JSONArray jsonArray = jsonObject.optJSONArray("Items");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        // getJSONObject throws JSONException when element i is not an object, such
                        // as a number or a string, and the catch below skips it. A null result
                        // from SydavelProduct.fromJsonObject is also dropped, so the list can be
                        // shorter than the array.
                        SydavelProduct tmpSydavelProduct = SydavelProduct.fromJsonObject(jsonArray.getJSONObject(i));
                        if (tmpSydavelProduct != null) {
                            tempItems.add(tmpSydavelProduct);
                        }
                    }catch (JSONException e) {
                        // items that are not JSON objects are skipped
                    }
                }
            }
            String tempRelatedId = jsonObject.optString("RelatedId");
            String tempPOSId = jsonObject.optString("POSId");
            result = new TransactionState(tempTransactionId, tempTransactionTime, tempTotal, tempComment, tempStatus, tempTransactionType, tempPOSId, tempPosTransactionId, tempPayer, tempPayee, tempItems, tempCurrency, tempRelatedId);
        }
        return result;

    }

    public String getTransactionId() {
        return transactionId;
    }

    public Date getTransactionTime() {
        return transactionTime;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public String getComment() {
        return comment;
    }

    public String getStatus() {
        return status;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public String getPosId() {
        return posId;
    }

    public String getPosTransactionId() {
        return posTransactionId;
    }

    public UserCredentials getPayer() {
        return payer;
    }

    public UserCredentials getPayee() {
        return payee;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it show up in this instance
     * too.
     */
    public ArrayList<SydavelProduct> getItems() {
        return items;
    }

    public String getCurrency() { return currency; }

    public String getRelatedId() { return relatedId; }
}
