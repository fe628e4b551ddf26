package sydavel.com.barionlibrary.models;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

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

    /**
     * The state fields and "Errors" are at the top level of the same reply. Null input gives null;
     * errors is never null.
     */
    public static SydavelGetPaymentStateResponse fromJsonObject(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        ArrayList<SydavelError> tempErrors = new ArrayList<>();
        JSONArray errorsJSONArray = jsonObject.optJSONArray("Errors");
        if (errorsJSONArray != null) {
            for (int i = 0; i < errorsJSONArray.length(); i++) {
                SydavelError error = SydavelError.fromJsonObject(errorsJSONArray.optJSONObject(i));
                if (error != null) {
                    tempErrors.add(error);
                }
            }
        }
        return new SydavelGetPaymentStateResponse(PaymentState.fromJsonObject(jsonObject), tempErrors);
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
