/*
 * Runs an OAuth 2 authorization-code sign-in with LinkedIn inside a WebView and returns the
 * member's id and public profile URL to the caller. onCreate builds the authorization URL with a
 * random state value and loads it. The WebViewClient catches the redirect, checks the code and
 * state, and starts AccessTokenRequestAsyncTask. That task stores the token and, on success,
 * starts ProfileDataRequestAsyncTask, which stores the profile fields and finishes with RESULT_OK.
 * Every failure goes through showErrorMessageAndFinish, and the page load and both tasks share the
 * one progressDialog field.
 */
package com.sylera.geegjob;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.security.SecureRandom;

import org.json.JSONObject;

public class LinkedInLoginActivity extends AppCompatActivity {

    private WebView webView;
    /**
     * Each step shows a new dialog into this field, and whichever code ends that step dismisses
     * it.
     */
    private ProgressDialog progressDialog;

    // The geeg.linkedin_url system property points the sign-in at another server (the stand-in in stubs/).
    private final String LINKEDIN_AUTHORIZATIONENDPOINT = System.getProperty("geeg.linkedin_url", "https://www.linkedin.com/") + "uas/oauth2/authorization";
    /**
     * Built on the same base as the authorization endpoint, so one property value redirects both.
     */
    private final String LINKEDIN_ACCESSTOKENENDPOINT = System.getProperty("geeg.linkedin_url", "https://www.linkedin.com/") + "uas/oauth2/accessToken";
    /**
     * The redirect is never loaded: shouldOverrideUrlLoading catches any URL starting with this
     * prefix and reads the code and state from it.
     */
    private static final String LINKEDIN_REDIRECTURL = "https://oauth.example/oauth";

    /**
     * Set by AccessTokenRequestAsyncTask on its background thread and read in its onPostExecute to
     * start the profile request.
     */
    private String accessToken = null;
    /**
     * Set only when the profile request succeeds, and then placed in the result Intent.
     */
    private String publicProfileLink = null;
    private String publicProfileID = null;
    /**
     * Set by getAuthorizationUrl before the page loads. A redirect whose state differs, or one
     * that arrives while this is null, is rejected.
     */
    private String oauthState = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_linked_in_login);

        setTitle(R.string.title_linkedin_login);
        if(getSupportActionBar()!=null)  getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webView = findViewById(R.id.webView);
        assert webView != null;
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.requestFocus(View.FOCUS_DOWN);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the spinner as soon as any page finishes loading.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(LINKEDIN_REDIRECTURL)) {
                    if(progressDialog!=null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Uri uri = Uri.parse(url);
                    String authorizationToken = uri.getQueryParameter("code");
                    String returnedState = uri.getQueryParameter("state");

                    // Rejects a missing code, a missing local state or a mismatched returned
                    // state. A redirect that carries no code at all also ends here.
                    if (authorizationToken==null || oauthState==null || !oauthState.equals(returnedState)) {
                        showErrorMessageAndFinish();
                    } else {
                        String accessTokenUrl = getAccessTokenUrl(authorizationToken);
                        AccessTokenRequestAsyncTask requestAsyncTask = new AccessTokenRequestAsyncTask();
                        requestAsyncTask.execute(accessTokenUrl);
                    }
                } else {
                    // Other URLs are loaded by hand, and true is returned for every URL, so each
                    // navigation passes through this check.
                    webView.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // This overload fires for sub-resource failures as well as the main page; only a
                // failed main page ends the login.
                if (request.isForMainFrame()) {
                    showErrorMessageAndFinish();
                }
            }
        });

        String linkedInAuthorizationURL = getAuthorizationUrl();
        // The dialog is shown before loading so that onPageFinished has one to dismiss.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);

        webView.loadUrl(linkedInAuthorizationURL);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval;
        // Home finishes without setResult, so the caller gets RESULT_CANCELED, as it also does
        // after the error dialog.
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                retval = true;
                break;
            default:
                retval = super.onOptionsItemSelected(item);
        }
        return retval;
    }

    /**
     * Picks each of len characters uniformly from the 62 digits and letters with SecureRandom.
     * With len 10 the state is "linkedin" plus ten such characters, 18 in total.
     */
    String randomString(int len)
    {
        final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        SecureRandom rnd = new SecureRandom();

        StringBuilder sb = new StringBuilder( len );
        for( int i = 0; i < len; i++ )
            sb.append( AB.charAt( rnd.nextInt(AB.length()) ) );
        return sb.toString();
    }

    /**
     * Dismisses any spinner, then shows a one-button dialog. The activity finishes only when that
     * button is pressed, and no result is set.
     */
    private void showErrorMessageAndFinish(){
        if(progressDialog!=null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(getString(R.string.error_during_linkedin_login));

        alertDialogBuilder.setPositiveButton(
                getString(R.string.button_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                        finish();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Puts every token-request parameter in the query string, with the code appended as received.
     * The redirect URI here must match the one sent in getAuthorizationUrl.
     */
    private String getAccessTokenUrl(String authorizationToken){
        return LINKEDIN_ACCESSTOKENENDPOINT
                +"?grant_type=authorization_code"
                +"&code="+authorizationToken
                +"&redirect_uri="+LINKEDIN_REDIRECTURL
                +"&client_id=YOUR_LINKEDIN_CLIENT_ID"
                +"&client_secret=YOUR_LINKEDIN_CLIENT_SECRET";
    }
    private String getAuthorizationUrl() {
        // Makes a new state on each call, so only a redirect for the latest authorization URL can
        // pass the check.
        oauthState = "linkedin"+randomString(10);
        return LINKEDIN_AUTHORIZATIONENDPOINT
                +"?response_type=code"
                +"&client_id=YOUR_LINKEDIN_CLIENT_ID"
                +"&redirect_uri="+LINKEDIN_REDIRECTURL
                +"&state="+oauthState
                +"&scope=r_basicprofile";
    }

    /**
     * Fetches the id and public profile URL with the bearer token; it is started only after a
     * successful token request.
     */
    private class ProfileDataRequestAsyncTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(LinkedInLoginActivity.this, "", getString(R.string.loading), true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String publicProfileUrl = null;
            String profileID = null;

            // This local shadows the accessToken field and holds the value passed to execute.
            String accessToken = params[0];
            HttpClient httpClient = HttpClientBuilder.create().build();
            // When geeg.linkedin_url is set, it replaces this API host as well, so one server then
            // answers the authorization, token and profile paths.
            HttpGet httpget = new HttpGet(System.getProperty("geeg.linkedin_url", "https://api.linkedin.com/") + "v1/people/~:(id,public-profile-url)?format=json");
            httpget.setHeader("Authorization", "Bearer "+accessToken);

            // Network, HTTP and JSON errors all end as false, and a null response also falls
            // through to false.
            try {
                HttpResponse response = httpClient.execute(httpget);
                if(response != null) {
                    if (response.getStatusLine().getStatusCode()==HttpStatus.SC_OK) {
                        String result = EntityUtils.toString(response.getEntity());

                        JSONObject resultJson = new JSONObject(result);
                        if(resultJson.has("publicProfileUrl")){
                            publicProfileUrl = resultJson.getString("publicProfileUrl");
                        }
                        if(resultJson.has("id")){
                            profileID = resultJson.getString("id");
                        }

                        // Success needs an id. publicProfileUrl may still be null and is passed on
                        // as null.
                        if(accessToken!=null && profileID!=null) {
                            LinkedInLoginActivity.this.publicProfileLink = publicProfileUrl;
                            LinkedInLoginActivity.this.publicProfileID = profileID;
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            if(progressDialog!=null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Failure reports the error and finishes; success hands both profile fields back with
            // RESULT_OK.
            if(status==false) {
                showErrorMessageAndFinish();
            } else {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("publicProfileLink",LinkedInLoginActivity.this.publicProfileLink);
                resultIntent.putExtra("publicProfileID", LinkedInLoginActivity.this.publicProfileID);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        }
    }

    private class AccessTokenRequestAsyncTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(LinkedInLoginActivity.this, "", getString(R.string.loading), true);
        }

        @Override
        protected Boolean doInBackground(String... urls) {
            // A call without a URL returns false without sending any request.
            if(urls.length>0) {
                String url = urls[0];

                HttpClient httpClient = HttpClientBuilder.create().build();
                // Sends a POST with no body, since every parameter is already in the URL.
                HttpPost httpost = new HttpPost(url);
                try {
                    HttpResponse response = httpClient.execute(httpost);
                    if(response != null) {
                        if (response.getStatusLine().getStatusCode()==HttpStatus.SC_OK) {
                            String result = EntityUtils.toString(response.getEntity());

                            JSONObject resultJson = new JSONObject(result);
                            String token = null;
                            if(resultJson.has("access_token")){
                                token = resultJson.getString("access_token");
                            }

                            // A 200 reply without access_token still counts as a failure.
                            if(token!=null) {
                                LinkedInLoginActivity.this.accessToken = token;
                                return true;
                            } else {
                                return false;
                            }

                        } else {
                            return false;
                        }
                    }
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            if(progressDialog!=null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // The profile request starts only after the token is stored, because it reads the
            // field that doInBackground set.
            if(!status) {
                showErrorMessageAndFinish();
            } else {
                ProfileDataRequestAsyncTask profileDataRequestAsyncTask = new ProfileDataRequestAsyncTask();
                profileDataRequestAsyncTask.execute(LinkedInLoginActivity.this.accessToken);
            }
        }
    }

}
