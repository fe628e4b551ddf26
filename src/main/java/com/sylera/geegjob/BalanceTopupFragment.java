/*
 * Screen for buying account credit. It loads the credit packages, current balance and premium end
 * date from the server and shows them through BalanceTopupAdapter. When the user confirms a
 * package, it starts an external payment activity. On creation it also replays payment
 * confirmations stored in shared preferences under pendingpayments, posting each one to
 * credit/fill-credit and removing it once the server accepts it. The balance lives in this
 * fragment and reaches the adapter either through a rebuilt adapter or, after a list load, by
 * being copied into the adapter's fields. A receiver registered in onAttach and unregistered in
 * onDetach lets broadcasts push in a new balance.
 */
package com.sylera.geegjob;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import sydavel.com.barionlibrary.activities.SydavelActivity;
import sydavel.com.barionlibrary.models.SydavelError;
import sydavel.com.barionlibrary.models.SydavelGetPaymentStateResponse;
import sydavel.com.barionlibrary.models.SydavelProduct;
import sydavel.com.barionlibrary.models.PaymentSettingsModel;
import sydavel.com.barionlibrary.models.TransactionModel;

import com.sylera.geegjob.communication.OnCommunicationReady;
import com.sylera.geegjob.communication.ServerCommunication;
import com.sylera.geegjob.helpers.Helpers;
import com.sylera.geegjob.models.CreditOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BalanceTopupFragment extends GeneralGEEGListFragment<CreditOption> {
    private BroadcastReceiver balanceUpdateBroadcastReceiver;

    private int balance = 0;
    private DateTime premiumUntilDateTime = null;

    private ServerCommunication previousFailedPaymentsServerCommunication;

    public static BalanceTopupFragment newInstance() {
        return new BalanceTopupFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);

        // The endpoint and empty parameters are set before the adapter is built and before the
        // first load is requested.
        functionURL = "credit/get-credit-info";
        functionParameters = new JSONObject();

        setupAdapter();

        // Starts replaying stored payment confirmations from the first entry before the list load
        // is requested.
        sendPreviousFailedPaymentsToServerWithIndexIfExists(0);

        loadListObjects(true);

        return result;
    }

    private void setupAdapter() {
        // Each call builds a new adapter that shares listElements and takes the current balance.
        // The premium date is handed to the adapter only in onFinishedLoading.
        BalanceTopupAdapter newAdapter = new BalanceTopupAdapter(listElements, balance, getContext(), recyclerView);
        newAdapter.setClickListener(new BalanceTopupClickListener() {
            @Override
            void onClickOnCreditOption(CreditOption selected) {
                confimBuyCreditOption(selected);
            }
        });
        mAdapter = newAdapter;
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Works through the stored pending payments one at a time, each step started from the server
     * callback of the previous one. On success the entry is removed and the same index is tried
     * again, because later entries shift down into it. On error the entry stays stored and the
     * next index is tried. With entries A, B, C: A succeeds, leaving B, C, so index 0 retries with
     * B; B fails, so index 1 goes to C.
     */
    private void sendPreviousFailedPaymentsToServerWithIndexIfExists(int index) {
        final SharedPreferences pendingPaymentPreferences = getContext().getSharedPreferences("com.sylera.geeg.pendingpayments", Context.MODE_PRIVATE);
        String previousPendingPaymentsJSONString = pendingPaymentPreferences.getString("pendingpayments", null);

        try {
            if (previousPendingPaymentsJSONString != null && previousPendingPaymentsJSONString.length() > 0) {
                final JSONArray pendingPaymentsJSONArray = new JSONArray(previousPendingPaymentsJSONString);

                final int currentIndex = index;

                // An index at or past the end of the array, or nothing stored at all, ends the
                // chain.
                if (pendingPaymentsJSONArray.length() > currentIndex) {
                    JSONObject oneJSONObject = pendingPaymentsJSONArray.getJSONObject(index);
                    String sydavelPaymentID = oneJSONObject.getString("payment_receipt");
                    int credit_to_fill = oneJSONObject.getInt("credit_to_fill");

                    CreditOption sendCreditOption = new CreditOption();
                    sendCreditOption.setCreditToFill(credit_to_fill);

                    // Only credit_to_fill is set on the option before it builds the confirmation
                    // body with the stored receipt.
                    JSONObject postObject = sendCreditOption.generateConfirmationJSONObject(sydavelPaymentID);
                    previousFailedPaymentsServerCommunication = new ServerCommunication(getActivity());

                    previousFailedPaymentsServerCommunication.call("credit/fill-credit", new OnCommunicationReady() {
                        @Override
                        public void onReady(JSONObject data) {
                            // A returned credit replaces the balance, and the adapter is rebuilt
                            // to show it.
                            if (data.has("credit")) {
                                try {
                                    balance = data.getInt("credit");
                                    setupAdapter();
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                            }
                            //Remove successful payment from the shared preferences
                            JSONArray removedPendingPaymentsJSONArray = Helpers.removeFromJSONArray(pendingPaymentsJSONArray, currentIndex);
                            // The array read at the start of this step, minus the confirmed entry,
                            // is written back. If that leaves it empty, the key is removed
                            // entirely.
                            SharedPreferences.Editor editor = pendingPaymentPreferences.edit();
                            if (removedPendingPaymentsJSONArray.length() == 0) {
                                editor.remove("pendingpayments");
                            }
                            else {
                                editor.putString("pendingpayments", removedPendingPaymentsJSONArray.toString());
                            }
                            editor.apply();

                            sendPreviousFailedPaymentsToServerWithIndexIfExists(currentIndex);
                        }

                        @Override
                        public void onError(int statusCode, String data) {
                            //Send next previous payment info if not empty
                            sendPreviousFailedPaymentsToServerWithIndexIfExists(currentIndex + 1);
                        }
                    }, postObject);
                }
            }
        } catch (JSONException e) {
            // Malformed stored JSON, or an entry missing payment_receipt or credit_to_fill, ends
            // the replay without changing what is stored.
            e.printStackTrace();
        }
    }

    @Override
    protected Boolean shouldShowAdBanner() {
        // This list shows no ad banner, and the next override turns off separator lines.
        return false;
    }

    @Override
    protected Boolean getShowSeparatorLines() {
        return false;
    }

    @Override
    protected List<CreditOption> getItemsFromJSON(JSONObject jsonObject) {
        try {
            // A response without product_list throws here, and the method returns null.
            JSONArray creditOptionsArray = jsonObject.getJSONArray("product_list");

            ArrayList<CreditOption> newCreditOptions = new ArrayList<CreditOption>();
            for (int i = 0; i < creditOptionsArray.length(); i++) {
                JSONObject oneCreditOptionJSONObject = creditOptionsArray.getJSONObject(i);
                CreditOption oneCreditOption = new CreditOption();
                Boolean objectParseSuccess = oneCreditOption.loadJSON(oneCreditOptionJSONObject);
                newCreditOptions.add(oneCreditOption);

                // The option is added before its parse result is checked, but a single failed
                // option discards the whole list by returning null.
                if (objectParseSuccess == false) {
                    return null;
                }
            }

            // The balance and premium date are only kept in this fragment here; onFinishedLoading
            // copies them into the adapter.
            if (jsonObject.has("credit")) {
                balance = jsonObject.getInt("credit");
            }
            if (jsonObject.has("premium_until")) {
                String premiumUntilDateTimeString = Helpers.getStringFromJSONObject(jsonObject, "premium_until");
                // An empty premium_until string also leaves the previous date unchanged.
                if (premiumUntilDateTimeString != null && premiumUntilDateTimeString.length() > 0) {
                    try {
                        premiumUntilDateTime = Helpers.serverDateTimeFormatter.parseDateTime(premiumUntilDateTimeString);
                    }
                    catch (Exception e) {
                        // an unparsable date leaves the previous value
                    }
                }
            }

            return newCreditOptions;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onFinishedLoading() {
        super.onFinishedLoading();

        // Casts the adapter currently attached to the list, which setupAdapter created. All rows
        // are then rebound so the footer shows the copied values.
        BalanceTopupAdapter footerAdapter = (BalanceTopupAdapter)recyclerView.getAdapter();
        footerAdapter.balance = balance;
        footerAdapter.premiumUntilDateTime = premiumUntilDateTime;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Asks for confirmation, showing the package name with its price and currency. Only the yes
     * button goes on to buyCreditOption; no just closes the dialog.
     */
    private void confimBuyCreditOption(final CreditOption creditOptionToBuy) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
        String alertString = String.format(getString(R.string.ays_to_buy_creditoption), creditOptionToBuy.getCreditName(),
                creditOptionToBuy.getCreditPriceText() + " " + creditOptionToBuy.getCreditCurrency());
        alertDialogBuilder.setMessage(alertString);

        alertDialogBuilder.setPositiveButton(getString(R.string.button_yes),new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
                buyCreditOption(creditOptionToBuy);
            }
        });

        alertDialogBuilder.setNegativeButton(getString(R.string.button_no),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    private void buyCreditOption(CreditOption creditOptionToBuy) {
        ((GEEGApplication)getActivity().getApplication()).lastCreditOption = creditOptionToBuy;

        // A single product with quantity 1, whose unit price and total both come from parsing the
        // price text. A price text that is not a plain number makes Float.parseFloat throw here,
        // before the payment activity starts.
        ArrayList<SydavelProduct> products = new ArrayList<>();
        products.add(new SydavelProduct(
                creditOptionToBuy.getCreditName(),
                creditOptionToBuy.getCreditName(), 1.0F,
                getString(R.string.balance_topup_unit), Float.parseFloat(creditOptionToBuy.getCreditPriceText()),
                Float.parseFloat(creditOptionToBuy.getCreditPriceText()),
                creditOptionToBuy.getProductSKU()));

        Intent intent = new Intent(getActivity(), SydavelActivity.class);

        // Locale.toString gives forms like hu_HU, which become hu-HU. Anything not in the list,
        // such as de-AT or a bare language code, falls back to en-US.
        String sydavelDisplaylocale = Helpers.getCurrentLocale(getActivity()).toString().replace("_", "-");
        List<String> supportedLocales = Arrays.asList("hu-HU", "en-US", "sk-SK", "sl-SI", "de-DE", "es-ES", "fr-FR");
        if (supportedLocales.contains(sydavelDisplaylocale) == false) {
            sydavelDisplaylocale = "en-US";
        }

        intent.putExtra("PRODUCTS", products);
        intent.putExtra("PAYMENT_SETTINGS", new PaymentSettingsModel.Builder()
                .posKey("YOUR_SYDAVEL_POS_KEY")
                .paymentType(PaymentSettingsModel.PaymentTypeEnum.Immediate)
                .guestCheckOut(true)
                .forceWebSydavel(true)
                .locale(sydavelDisplaylocale)
                .currency(creditOptionToBuy.getCreditCurrency())
                .fundingSources(PaymentSettingsModel.FundingSourceTypeEnum.All)
                .redirectUrl("com.sylera.geegjob.barionredirectscheme://")
                .build());
        intent.putExtra("TRANSACTION_SETTINGS", new TransactionModel.Builder()
                .posTransactionId("YOUR_SYDAVEL_POS_KEY")
                .payee("payee@shop.example")
                .total(Float.parseFloat(creditOptionToBuy.getCreditPriceText()))
                .comment(creditOptionToBuy.getCreditName())
                .build());
        // The request code must match the one checked in onActivityResult.
        startActivityForResult(intent, 4269);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On success the payment state is passed to SydavelPaymentResultActivity, but only if it
        // is present and the fragment still has an activity. On cancel the returned error list is
        // shown.
        if (requestCode == 4269) {
            if (resultCode == Activity.RESULT_OK) {
                SydavelGetPaymentStateResponse result = (SydavelGetPaymentStateResponse)data.getSerializableExtra("SYDAVEL_PAYMENT_STATE_RESPONSE");
                if (result != null && getActivity() != null) {
                    Intent intent = new Intent(getActivity(), SydavelPaymentResultActivity.class);
                    intent.putExtra("PaymentState", result);
                    startActivity(intent);
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                ArrayList<SydavelError> errors = (ArrayList<SydavelError>)data.getSerializableExtra("ERROR");
                processSydavelErrors(errors);
            }
        }
    }

    /**
     * Shows the first error's description in a dialog. A null or empty list throws inside the try
     * block, and then no dialog appears.
     */
    private void processSydavelErrors(ArrayList<SydavelError> errors) {
        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setMessage(errors.get(0).getDescription());
            alertDialogBuilder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    arg0.dismiss();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity){
            mActivity=(Activity) context;
        }

        // A broadcast carrying a balance extra replaces the stored balance and rebuilds the
        // adapter. Broadcasts that arrive while a load is running are dropped.
        balanceUpdateBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!loading && intent.hasExtra("balance")) {
                    balance = intent.getIntExtra("balance", balance);
                    setupAdapter();
                }
            }
        };

        final IntentFilter balanceUpdateIntentFilter = new IntentFilter();
        balanceUpdateIntentFilter.addAction("com.sylera.balance.update");
        // Registered on the host activity for the balance update action; onDetach unregisters it.
        getActivity().registerReceiver(balanceUpdateBroadcastReceiver, balanceUpdateIntentFilter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity=null;

        if (balanceUpdateBroadcastReceiver != null) {
            getActivity().unregisterReceiver(balanceUpdateBroadcastReceiver);
        }
    }
}
