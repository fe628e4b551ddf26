package sydavel.com.barionlibrary.models;

import sydavel.com.barionlibrary.utils.Utils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The state of one Sydavel payment, as returned by GetPaymentState.
 */
public class PaymentState implements Serializable {

    private String paymentId;
    private String paymentRequestId;
    /**
     * E.g. "Prepared", "Started", "Succeeded", "Canceled", "Expired", "Failed".
     */
    private String status;
    private String fundingSource;
    private FundingInformation fundingInformation;
    private BigDecimal total;
    private String currency;
    private Date completedAt;
    private ArrayList<TransactionState> transactions;

    public PaymentState(String paymentId, String paymentRequestId, String status, String fundingSource, FundingInformation fundingInformation, BigDecimal total, String currency, Date completedAt, ArrayList<TransactionState> transactions) {
        this.paymentId = paymentId;
        this.paymentRequestId = paymentRequestId;
        this.status = status;
        this.fundingSource = fundingSource;
        this.fundingInformation = fundingInformation;
        this.total = total;
        this.currency = currency;
        this.completedAt = completedAt;
        this.transactions = transactions;
    }

    /**
     * Null input gives null. Missing text fields become "", a missing Total 0, a missing
     * FundingInformation null; transactions is never null.
     */
    public static PaymentState fromJsonObject(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        String tempPaymentId = jsonObject.optString("PaymentId");
        String tempPaymentRequestId = jsonObject.optString("PaymentRequestId");
        String tempStatus = jsonObject.optString("Status");
        String tempFundingSource = jsonObject.optString("FundingSource");
        // FundingInformation.fromJsonObject does not accept null.
        JSONObject fundingInformationJSON = jsonObject.optJSONObject("FundingInformation");
        FundingInformation tempFundingInformation = fundingInformationJSON == null ? null : FundingInformation.fromJsonObject(fundingInformationJSON);
        BigDecimal tempTotal = BigDecimal.valueOf(jsonObject.optDouble("Total", 0));
        String tempCurrency = jsonObject.optString("Currency");
        Date tempCompletedAt = Utils.parseJsonDate(jsonObject, "CompletedAt");

        ArrayList<TransactionState> tempTransactions = new ArrayList<>();
        JSONArray transactionsJSONArray = jsonObject.optJSONArray("Transactions");
        if (transactionsJSONArray != null) {
            for (int i = 0; i < transactionsJSONArray.length(); i++) {
                TransactionState transactionState = TransactionState.fromJsonObject(transactionsJSONArray.optJSONObject(i));
                if (transactionState != null) {
                    tempTransactions.add(transactionState);
                }
            }
        }

        return new PaymentState(tempPaymentId, tempPaymentRequestId, tempStatus, tempFundingSource, tempFundingInformation, tempTotal, tempCurrency, tempCompletedAt, tempTransactions);
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getPaymentRequestId() {
        return paymentRequestId;
    }

    public String getStatus() {
        return status;
    }

    public String getFundingSource() {
        return fundingSource;
    }

    public FundingInformation getFundingInformation() {
        return fundingInformation;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public String getCurrency() {
        return currency;
    }

    public Date getCompletedAt() {
        return completedAt;
    }

    public ArrayList<TransactionState> getTransactions() {
        return transactions;
    }
}
