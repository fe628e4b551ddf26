package sydavel.com.barionlibrary.models;

import java.io.Serializable;

/**
 * The state of one Sydavel payment, as returned by GetPaymentState.
 */
public class PaymentState implements Serializable {

    private String paymentId;
    /**
     * E.g. "Prepared", "Started", "Succeeded", "Canceled", "Expired", "Failed".
     */
    private String status;

    public PaymentState(String paymentId, String status) {
        this.paymentId = paymentId;
        this.status = status;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getStatus() {
        return status;
    }
}
