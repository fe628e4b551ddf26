package sydavel.com.barionlibrary.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The GetPaymentState reply: the payment's state and the errors Sydavel reported with it.
 */
public class SydavelGetPaymentStateResponse implements Serializable {

    private PaymentState paymentState;
    private ArrayList<SydavelError> errors;

    public SydavelGetPaymentStateResponse(PaymentState paymentState, ArrayList<SydavelError> errors) {
        this.paymentState = paymentState;
        this.errors = errors;
    }

    public PaymentState getPaymentState() {
        return paymentState;
    }

    /**
     * Empty when the request succeeded.
     */
    public ArrayList<SydavelError> getErrors() {
        return errors;
    }
}
