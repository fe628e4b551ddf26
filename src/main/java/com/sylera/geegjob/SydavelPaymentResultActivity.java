package com.sylera.geegjob;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import sydavel.com.barionlibrary.models.SydavelError;
import sydavel.com.barionlibrary.models.SydavelGetPaymentStateResponse;
import sydavel.com.barionlibrary.models.PaymentState;

import com.sylera.geegjob.communication.OnCommunicationReady;
import com.sylera.geegjob.communication.ServerCommunication;
import com.sylera.geegjob.models.CreditOption;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ez az activity fogadja a fizetési eredményhez tartozó <i>Intent</i>-et.
 * <p/>
 * Amennyiben a fizetés sikeres, feltölti a hitelt a GEEG szerveren.
 *
 */
public class SydavelPaymentResultActivity extends AppCompatActivity {

    private ProgressBar loadingProgressBar;
    private TextView loadingDescriptionTextView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sydavel_result);

        if(getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        if(getIntent() == null){
            finish();
        }

        //showing loading while we wait for the callback from the server

        loadingProgressBar = findViewById(R.id.loadingProgressBar);
        loadingProgressBar.setVisibility(View.VISIBLE);

        loadingDescriptionTextView = findViewById(R.id.loadingDescriptionTextView);
        loadingDescriptionTextView.setVisibility(View.VISIBLE);


        // The Sydavel result arrives as the serializable "PaymentState" extra. Any returned error
        // takes precedence over the payment state, so an errored response never reaches the credit
        // fill.
        SydavelGetPaymentStateResponse startPaymentResponse = (SydavelGetPaymentStateResponse) getIntent().getSerializableExtra("PaymentState");

        //checking if Sydavel returned some errors, and if so, aborting the payment process
        if(startPaymentResponse.getErrors() != null && startPaymentResponse.getErrors().size() > 0) {
            // Loading views are hidden before the error dialog appears.
            loadingProgressBar.setVisibility(View.GONE);
            loadingDescriptionTextView.setVisibility(View.GONE);

            processSydavelErrorsAndFinish(startPaymentResponse.getErrors());
        }
        else{
            //continuing the payment process
            processPaymentStateAndFinish(startPaymentResponse.getPaymentState());
        }

    }

    /**
     * Ellenőrzi a {@link PaymentState} objektumot (elsősorban a státuszt), és ennek megfelelően vagy továbbadja a szervernek a fizetési eredményt, és feltölti a hitelt,
     * vagy ha a fizetés sikertelen, a fizetési folyamatot annak megfelelő üzenettel visszautasítja.
     */
    private void processPaymentStateAndFinish(final PaymentState state){
        String status = state.getStatus();

        //if the payment status is succeeded, we have to send this status to our own server
        if(status != null && status.toLowerCase().equals("succeeded")){

            // The purchased option is read from the application object, so it must be set before
            // the payment starts. The same option builds both the confirmation body and the queued
            // record when sending fails.
            final CreditOption lastCreditOption = ((GEEGApplication)getApplication()).lastCreditOption;
            JSONObject sendOptionJSONObject = null;

            try{
                sendOptionJSONObject = lastCreditOption.generateConfirmationJSONObject(state.getPaymentId());
            }
            catch(JSONException e){
                e.printStackTrace();
                setResult(RESULT_CANCELED);
                finish();
            }

            paymentConfirmationSendServerCommunication = new ServerCommunication(this);
            // The confirmation carries the Sydavel payment id of this payment.
            paymentConfirmationSendServerCommunication.call("credit/fill-credit", new OnCommunicationReady() {
                @Override
                public void onReady(JSONObject data) {

                    //update the credit
                    if(data.has("credit")){
                        try{
                            int balance = data.getInt("credit");

                            //notifying any registered broadcast receivers that now it's a good time to refresh the credit
                            Intent broadcastIntent = new Intent();
                            // Receivers match on this action string and read the int extra
                            // "balance". Renaming either stops them refreshing the balance.
                            broadcastIntent.putExtra("balance", balance);
                            broadcastIntent.setAction("com.sylera.balance.update");
                            sendBroadcast(broadcastIntent);
                        }
                        catch(JSONException e){
                            e.printStackTrace();
                        }
                    }



                    // Loading stays visible until the server answers. The activity then stays open
                    // until the user dismisses the dialog.
                    loadingProgressBar.setVisibility(View.GONE);
                    loadingDescriptionTextView.setVisibility(View.GONE);

                    //showing the success alert dialog, and upon confirmation from the user, setting RESULT_OK as the result
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SydavelPaymentResultActivity.this);

                    alertDialogBuilder.setMessage(getString(R.string.success_payment));

                    alertDialogBuilder.setPositiveButton(getString(R.string.button_ok),

                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    arg0.dismiss();
                                    setResult(RESULT_OK); //the payment was successful
                                    finish();
                                }
                            });


                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }


                @Override
                public void onError(int errorCode, String errorMessage){
                    super.onError(errorCode, errorMessage);

                    //as we were unable to send a confirmation to GEEG servers, we add this information into the "pendingpayments" SharedPreferences

                    SharedPreferences pendingPaymentPreferences = getSharedPreferences("com.sylera.geeg.pendingpayments", 0);
                    String previousPendingPaymentsJSONString = pendingPaymentPreferences.getString("pendingpayments", null);

                    JSONArray pendingPaymentsJSONArray = new JSONArray();
                    if(previousPendingPaymentsJSONString != null){
                        try{
                            // If the stored string does not parse, the array stays empty. The
                            // stored value is then overwritten with only this payment.
                            pendingPaymentsJSONArray = new JSONArray(previousPendingPaymentsJSONString);
                        }
                        catch(JSONException e){
                            e.printStackTrace();
                        }
                    }

                    JSONObject onePendingPayment = new JSONObject();
                    try{
                        // If the record cannot be built, an empty object is queued in its place.
                        onePendingPayment = lastCreditOption.generateConfirmationJSONObject(state.getPaymentId());
                    }
                    catch(JSONException e){
                        e.printStackTrace();
                    }

                    pendingPaymentsJSONArray.put(onePendingPayment);

                    SharedPreferences.Editor editor = pendingPaymentPreferences.edit();
                    editor.putString("pendingpayments", pendingPaymentsJSONArray.toString());
                    // apply() writes to disk asynchronously. Reads from the same preferences
                    // already see the new value.
                    editor.apply();


                    loadingProgressBar.setVisibility(View.GONE);
                    loadingDescriptionTextView.setVisibility(View.GONE);

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SydavelPaymentResultActivity.this);

                    // The caller still gets RESULT_OK because Sydavel has charged the payment. Only
                    // the GEEG confirmation is deferred.
                    alertDialogBuilder.setMessage(getString(R.string.payment_receipt_send_error));

                    alertDialogBuilder.setPositiveButton(getString(R.string.button_ok),

                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    arg0.dismiss();
                                    setResult(RESULT_OK); //the payment was successful, regardless of the fact that we couldn't send this payment confirmation to GEEG servers (yet)
                                    finish();
                                }
                            });


                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            }, sendOptionJSONObject);

        }
        else { //if not successful, this means the payment process was aborted for some reason
            // The payment was not successful, so the caller is told it was cancelled.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * A felhasználó tájékoztatása és a sikertelen fizetési folyamat lezárása Sydavel szerverek által visszaadott hibák esetén.
     */
    private void processSydavelErrorsAndFinish(final ArrayList<SydavelError> errors){
        try {
            //showing the error alert dialog, and upon confirmation from the user, aborting the payment
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            // Only the first error's description is shown. This branch is reached only when the
            // list is non-empty.
            alertDialogBuilder.setMessage(errors.get(0).getDescription());

            alertDialogBuilder.setPositiveButton(getString(R.string.button_ok),

                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();

                            setResult(RESULT_CANCELED); //payment failed
                            finish();

                        }
                    });


            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ServerCommunication paymentConfirmationSendServerCommunication;
}
