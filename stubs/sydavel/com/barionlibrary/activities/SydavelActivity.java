package sydavel.com.barionlibrary.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import sydavel.com.barionlibrary.models.PaymentSettingsModel;
import sydavel.com.barionlibrary.models.PaymentState;
import sydavel.com.barionlibrary.models.SydavelError;
import sydavel.com.barionlibrary.models.SydavelGetPaymentStateResponse;
import sydavel.com.barionlibrary.models.SydavelProduct;
import sydavel.com.barionlibrary.models.TransactionModel;
import sydavel.com.barionlibrary.models.TransactionState;
import sydavel.com.barionlibrary.models.UserCredentials;
import sydavel.com.barionlibrary.utils.Sydavel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * Stand-in for the Sydavel payment library's payment screen: the billing service is not reached
 * here, so no payment can go through. It takes the PRODUCTS, PAYMENT_SETTINGS and
 * TRANSACTION_SETTINGS extras and answers at once, unpaid: RESULT_CANCELED with an ERROR extra
 * (ArrayList of SydavelError) saying the payment did not go through.
 *
 * Only test code may call setPaidForTests(true); then it answers RESULT_OK with a
 * SYDAVEL_PAYMENT_STATE_RESPONSE whose PaymentState is "Succeeded" for the transaction's total.
 */
public class SydavelActivity extends Activity {

    private static boolean paidForTests = false;

    /** For tests only: true makes every later payment succeed. */
    public static void setPaidForTests(boolean paid) {
        paidForTests = paid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView textView = new TextView(this);
        textView.setText("Payment stand-in: no payment service is reached in this build.");
        setContentView(textView);

        Intent result = new Intent();
        if (paidForTests) {
            result.putExtra(Sydavel.SYDAVEL_PAYMENT_STATE_RESPONSE, succeededResponse());
            setResult(RESULT_OK, result);
        } else {
            ArrayList<SydavelError> errors = new ArrayList<>();
            errors.add(new SydavelError(String.valueOf(Sydavel.NO_RESPONSE), "Payment not completed",
                    "The payment did not go through: no payment service is available."));
            result.putExtra(Sydavel.ERROR, errors);
            setResult(RESULT_CANCELED, result);
        }
        finish();
    }

    @SuppressWarnings("unchecked")
    private SydavelGetPaymentStateResponse succeededResponse() {
        Intent intent = getIntent();
        ArrayList<SydavelProduct> products = (ArrayList<SydavelProduct>) intent.getSerializableExtra(Sydavel.PRODUCTS);
        PaymentSettingsModel paymentSettings = (PaymentSettingsModel) intent.getSerializableExtra(Sydavel.PAYMENT_SETTINGS);
        TransactionModel transactionSettings = (TransactionModel) intent.getSerializableExtra(Sydavel.TRANSACTION_SETTINGS);

        Date now = new Date();
        BigDecimal total = new BigDecimal(Float.toString(transactionSettings.getTotal()));

        ArrayList<TransactionState> transactions = new ArrayList<>();
        transactions.add(new TransactionState(newId(), now, total, transactionSettings.getComment(), "Succeeded",
                null, null, transactionSettings.getPosTransactionId(), null,
                new UserCredentials(null, transactionSettings.getPayee()), products,
                paymentSettings.getCurrency(), null));

        PaymentState paymentState = new PaymentState(newId(), paymentSettings.getPaymentRequestId(), "Succeeded",
                null, null, total, paymentSettings.getCurrency(), now, transactions);
        return new SydavelGetPaymentStateResponse(paymentState, new ArrayList<SydavelError>());
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
