/*
 * Sends JSON and multipart POST requests to an API server from an Activity and reports each
 * outcome to an OnCommunicationReady callback. Both request methods first check connectivity, add
 * the stored session_id and the locale string to the payload, and may raise a shared progress
 * dialog. They then post through a fresh AsyncHttpClient with a one-minute timeout. Every response
 * handler dismisses the dialog: a status_code of 0 goes to onReady, while 100, 101, unparsable
 * replies and failures show an alert and go to onError with code -1. The dialog, its counter and
 * the latest client are state shared by all requests on one instance.
 */
package com.sylera.geegjob.communication;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.sylera.geegjob.R;
import com.sylera.geegjob.helpers.Helpers;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerCommunication {

    /**
     * In milliseconds, applied through setTimeout to each new client.
     */
    private static final int timeoutRate = 60000; //1min

    /**
     * Built by showPogressDialog and reused while the counter is above 0; upload onProgress writes
     * its bar.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Only 0 or 1 in practice: showPogressDialog increments it only when it builds a dialog, and
     * dismissProgessDialog clamps it back to 0.
     */
    private int mProgressCounter;
    /**
     * Replaced by every request, so cancelImmediatelly acts on the most recently created client.
     * The failure handlers cancel their own request's client.
     */
    private AsyncHttpClient asyncClient;

    private Context mContext;

    /**
     * When false no dialog is raised for new requests, and upload progress is not drawn.
     */
    public boolean mShowProgress = true;
    public boolean mShowNetError;
    public boolean mShowAPIError;
    /**
     * Must be set before the dialog is built, since the horizontal 0 to 100 style is chosen only
     * there; it also gates the bar updates in upload onProgress.
     */
    public boolean mShowUploadProgressBar = false;

    /**
     * The context must be an Activity, because showPogressDialog casts it; the HTTP posts use its
     * application context.
     */
    public ServerCommunication(Context context){
        mContext = context;
    }
    /**
     * True for an active network that is connected or connecting; otherwise it also shows the
     * unavailable alert itself, so the request methods add only their own onError.
     */
    public boolean isConnected(){
        ConnectivityManager connectivityMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()){
            return true;
        }
        Helpers.showAlert(mContext, mContext.getString(R.string.network_unavailable), mContext.getString(R.string.button_ok));
        return false;
    }

    public ProgressDialog showPogressDialog(){
        // A second request while the dialog is counted reuses it and leaves the counter at 1.
        if(mProgressCounter==0) {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setMessage(mContext.getString(R.string.loading));
            mProgressDialog.setCancelable(false);
            if (mShowUploadProgressBar) {
                mProgressDialog.setMax(100);
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            }
            // When the Activity is finishing, the dialog is not shown and the counter stays 0, so
            // the returned dialog is never displayed.
            if (!((Activity) mContext).isFinishing()) {
                mProgressDialog.show();
                mProgressCounter++;
            }
        }
        return mProgressDialog;
    }

    public void dismissProgessDialog(){
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one, such as the main thread.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                // With the counter at 1, two dismisses give 0 and then -1; both enter this branch,
                // the first closes the dialog, and the reset to 0 keeps the second from leaving a
                // negative count.
                mProgressCounter--;
                if(mProgressCounter<=0) {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        // Any exception from dismiss is ignored, and the counter is still reset
                        // below.
                        try {
                            mProgressDialog.dismiss();
                        } catch (Exception e) {
                        }

                    }
                    mProgressCounter = 0;
                }
            }
        }, 100);
    }

    public void cancelImmediatelly(){
        // true lets requests already running be interrupted, not only queued ones.
        asyncClient.cancelAllRequests(true);
    }
    /**
     * Pairs alternating key and value strings: ("name", "Ann", "age", "30") gives
     * {"name":"Ann","age":"30"}, with every value a string. An odd final key has no value and is
     * dropped, and a repeated key keeps its last value.
     */
    public AsyncHttpClient call(String command, final OnCommunicationReady onCommunicationReady, final String ...params) {
        JSONObject json = new JSONObject();
        try {
            String prevParam = null;
            for(String p : params){
                // A null in a key position leaves prevParam null, so the next string becomes the
                // key and every later pair shifts by one.
                if(prevParam==null){
                    prevParam = p;
                }else{
                    json.put(prevParam, p);
                    prevParam = null;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A put failure returns null without calling the callback.
            return null;
        }
        return call(command, onCommunicationReady, json);
    }

    /**
     * Returns the client that owns the request, or null when offline or when the extra fields
     * cannot be added; in both null cases onError(-1, ...) has already run. postObject is changed
     * in place.
     */
    public AsyncHttpClient call(String command, final OnCommunicationReady onCommunicationReady, JSONObject postObject) {

        if(!isConnected()){
            if(onCommunicationReady!=null){
                onCommunicationReady.onError(-1, mContext.getString(R.string.message_no_net_connection));
            }
            return null;
        }

        // The geeg.api_url system property points the app at another API server (the local one in stubs/).
        String full_url = System.getProperty("geeg.api_url", "https://api.service.example/") + command;

        try {
            // session_id is added only once one is stored, locale always, and both replace any
            // keys of the same name the caller set.
            SharedPreferences sharedPref = mContext.getSharedPreferences("com.sylera.geeg.default_values", Context.MODE_PRIVATE);
            String session_id = sharedPref.getString("session_id", null);
            if(session_id!=null) {
                postObject.put("session_id", session_id);
            }
            postObject.put("locale", mContext.getResources().getString(R.string.locale));
        } catch (JSONException e) {
            e.printStackTrace();
            Helpers.showAlert(mContext, mContext.getString(R.string.message_could_not_parse_data), mContext.getString(R.string.button_ok));
            if(onCommunicationReady!=null){
                onCommunicationReady.onError(-1, mContext.getString(R.string.message_could_not_parse_data));
            }
            return null;
        }

        // The body is serialized here, so later changes to postObject are not sent.
        StringEntity entity=new StringEntity(postObject.toString(),"UTF-8");
        if(mShowProgress)showPogressDialog();
        // client holds this request's own instance for the failure handlers, while asyncClient may
        // be replaced by a later request before they run.
        final AsyncHttpClient client = asyncClient = new AsyncHttpClient();
        asyncClient.setTimeout(timeoutRate);
        asyncClient.post(mContext.getApplicationContext(), full_url, entity, "application/json",
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // Dismissing first closes the dialog even when parsing below throws.
                        dismissProgessDialog();
                        try {
                            // A missing or non-integer status_code, or a missing message on 100 or
                            // 101, throws JSONException and ends in the parse-error branch.
                            if (response.getInt("status_code") == 100) {
                                Helpers.showAlert(mContext, response.getString("message"), mContext.getString(R.string.button_ok));
                                if(onCommunicationReady!=null){
                                    onCommunicationReady.onError(-1, response.getString("message"));
                                }
                            } else if (response.getInt("status_code") == 0) {
                                if(onCommunicationReady!=null){
                                    // Only status_code 0 reaches onReady, with the whole response
                                    // object.
                                    onCommunicationReady.onReady(response);
                                }
                            }else if(response.getInt("status_code") == 101){
                                Helpers.showAlert(mContext, response.getString("message"), mContext.getString(R.string.button_ok));
                                if(onCommunicationReady!=null){
                                    onCommunicationReady.onError(-1, response.getString("message"));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Helpers.showAlert(mContext, mContext.getString(R.string.message_could_not_parse_data), mContext.getString(R.string.button_ok));
                            if(onCommunicationReady!=null){
                                onCommunicationReady.onError(-1, mContext.getString(R.string.message_could_not_parse_data));
                            }
                        }
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        dismissProgessDialog();
                        // Cancels all requests on this request's own client.
                        client.cancelAllRequests(true);
                        Helpers.showAlert(mContext, mContext.getString(R.string.message_no_net_connection), mContext.getString(R.string.button_ok));
                        if(onCommunicationReady!=null){
                            onCommunicationReady.onError(-1, mContext.getString(R.string.message_no_net_connection));
                        }
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        dismissProgessDialog();
                        client.cancelAllRequests(true);
                        Helpers.showAlert(mContext, mContext.getString(R.string.message_no_net_connection), mContext.getString(R.string.button_ok));
                        if(onCommunicationReady!=null){
                            onCommunicationReady.onError(-1, mContext.getString(R.string.message_no_net_connection));
                        }
                    }
                });
        return asyncClient;
    }


    /**
     * Posts a multipart form to a full URL, not joined to the API base, with the stored
     * session_id, locale, files by path, in-memory bitmaps and plain fields. Returns the client,
     * or null after onError(-1, ...) when offline or a file is missing.
     */
    public AsyncHttpClient multipartUploadToURL(String full_url, final OnCommunicationReady onCommunicationReady, Map<String,Object> formInputData, Map<String,String> uploadFiles, Map<String, Bitmap> uploadBitmaps) {
        if(!isConnected()){
            if(onCommunicationReady!=null){
                onCommunicationReady.onError(-1, mContext.getString(R.string.message_no_net_connection));
            }
            return null;
        }

        // The shared client is replaced before files are checked, so cancelImmediatelly may then
        // target an upload that never sent.
        final AsyncHttpClient client = asyncClient = new AsyncHttpClient();
        asyncClient.setTimeout(timeoutRate);
        RequestParams params = new RequestParams();

        SharedPreferences sharedPref = mContext.getSharedPreferences("com.sylera.geeg.default_values", Context.MODE_PRIVATE);
        String session_id = sharedPref.getString("session_id", null);
        if(session_id!=null) {
            params.put("session_id", session_id);
        }
        params.put("locale", mContext.getResources().getString(R.string.locale));
        // The dialog is raised before files are read, so the missing-file branch below must
        // dismiss it.
        if (mShowProgress) showPogressDialog();

        if(uploadFiles!=null) {
            // Each map value is a file path, sent as video/mp4 whatever the file holds.
            for(String fileName:uploadFiles.keySet()){
                try {
                    // A missing file stops the upload: onError(-1, ...) and null, nothing sent.
                    params.put(fileName, new File(uploadFiles.get(fileName)), "video/mp4");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    dismissProgessDialog();
                    if(onCommunicationReady!=null){
                        onCommunicationReady.onError(-1, e.getMessage());
                    }
                    return null;
                }
            }
        }
        if(uploadBitmaps!=null) {
            for(String bitmapName:uploadBitmaps.keySet()){
                Bitmap oneBitmap = uploadBitmaps.get(bitmapName);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Each bitmap is JPEG-encoded at quality 95 wholly in memory and sent as its name
                // plus .jpg.
                oneBitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
                byte[] myByteArray = out.toByteArray();
                params.put(bitmapName, new ByteArrayInputStream(myByteArray), bitmapName+".jpg", "image/jpeg");
            }
        }
        if(formInputData!=null) {
            for(String dataName:formInputData.keySet()){
                // Plain fields are added last, with values handed to RequestParams as objects.
                params.put(dataName, formInputData.get(dataName));
            }
        }
        // Same result handling as call: status 0 to onReady, 100 and 101 as alerts, any failure as
        // no connection.
        asyncClient.post(mContext.getApplicationContext(), full_url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                dismissProgessDialog();
                try {
                    if (response.getInt("status_code") == 100) {
                        Helpers.showAlert(mContext, response.getString("message"), mContext.getString(R.string.button_ok));
                        if(onCommunicationReady!=null){
                            onCommunicationReady.onError(-1, response.getString("message"));
                        }
                    } else if (response.getInt("status_code") == 0) {
                        if(onCommunicationReady!=null){
                            onCommunicationReady.onReady(response);
                        }
                    }else if(response.getInt("status_code") == 101){
                        Helpers.showAlert(mContext, response.getString("message"), mContext.getString(R.string.button_ok));
                        if(onCommunicationReady!=null){
                            onCommunicationReady.onError(-1, response.getString("message"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Helpers.showAlert(mContext, mContext.getString(R.string.message_could_not_parse_data), mContext.getString(R.string.button_ok));
                    if(onCommunicationReady!=null){
                        onCommunicationReady.onError(-1, mContext.getString(R.string.message_could_not_parse_data));
                    }
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                dismissProgessDialog();
                client.cancelAllRequests(true);
                Helpers.showAlert(mContext, mContext.getString(R.string.message_no_net_connection), mContext.getString(R.string.button_ok));
                if(onCommunicationReady!=null){
                    onCommunicationReady.onError(-1, mContext.getString(R.string.message_no_net_connection));
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                dismissProgessDialog();
                client.cancelAllRequests(true);
                Helpers.showAlert(mContext, mContext.getString(R.string.message_no_net_connection), mContext.getString(R.string.button_ok));
                if(onCommunicationReady!=null){
                    onCommunicationReady.onError(-1, mContext.getString(R.string.message_no_net_connection));
                }
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);
                // Both flags must hold, matching the dialog that was built with the horizontal
                // style.
                if(mShowProgress && mShowUploadProgressBar) {
                    double percent = -1;
                    // 512 of 2048 bytes gives 25.0, set as 25; a totalSize of 0 or less leaves -1.
                    if (totalSize > 0) percent = (double)bytesWritten / totalSize * 100;
                    mProgressDialog.setProgress((int) percent);
                }
                // Raw byte counts reach the callback whatever the dialog flags are.
                if(onCommunicationReady!=null){
                    onCommunicationReady.onProgress(bytesWritten, totalSize);
                }
            }
        });
        return asyncClient;
    }
}
