package sydavel.com.barionlibrary.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import sydavel.com.barionlibrary.models.PaymentState;
import sydavel.com.barionlibrary.models.SydavelError;
import sydavel.com.barionlibrary.models.SydavelGetPaymentStateResponse;
import sydavel.com.barionlibrary.utils.Sydavel;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Stand-in for the Sydavel payment library's payment screen: the billing service is not reached
 * here, so no payment can go through. It takes the PRODUCTS, PAYMENT_SETTINGS and
 * TRANSACTION_SETTINGS extras and answers at once, unpaid: RESULT_CANCELED with an ERROR extra
 * (ArrayList of SydavelError) saying the payment did not go through.
 *
 * Nothing here sets it to paid; only test code may (by setting the private field paid), and then
 * it answers RESULT_OK with a SYDAVEL_PAYMENT_STATE_RESPONSE whose PaymentState is "Succeeded".
 */
public class SydavelActivity extends Activity {

    private static boolean paid = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent result = new Intent();
        if (paid) {
            result.putExtra(Sydavel.SYDAVEL_PAYMENT_STATE_RESPONSE, succeededResponse());
            setResult(RESULT_OK, result);
        } else {
            ArrayList<SydavelError> errors = new ArrayList<>();
            errors.add(new SydavelError("The payment did not go through: no payment service is available."));
            result.putExtra(Sydavel.ERROR, errors);
            setResult(RESULT_CANCELED, result);
        }
        finish();
    }

    private SydavelGetPaymentStateResponse succeededResponse() {
        return new SydavelGetPaymentStateResponse(new PaymentState(UUID.randomUUID().toString().replace("-", ""), "Succeeded"),
                new ArrayList<SydavelError>());
    }
}
