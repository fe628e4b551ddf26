/*
 * Shows a bundled HTML info page in a WebView with the app's version name filled in, and sends
 * link taps out of the WebView. The asset name comes from a string resource, and the page is read
 * whole from assets before {#APPLICATIONVERSION} is replaced. Both shouldOverrideUrlLoading
 * variants end in handleUri, which always returns true, so the WebView never navigates itself.
 * Non-PDF http(s) links open in WebBrowserActivity, mailto links go to a mail composer, and all
 * other links go to ACTION_VIEW. onAttach sets mActivity and onDetach clears it.
 */
package com.sylera.geegjob;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sylera.geegjob.helpers.Helpers;

import java.io.InputStream;

public class AboutViewFragment extends Fragment
{
    private Activity mActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View aboutView = inflater.inflate(R.layout.fragment_html_view, null, false);
        WebView aboutWebView = aboutView.findViewById(R.id.webView);

        aboutWebView.setBackgroundColor(Color.TRANSPARENT);
        aboutWebView.getSettings().setJavaScriptEnabled(true);

        aboutWebView.setWebViewClient(new WebViewClient()
        {
            // Called on API level N and above; older versions call the String overload below.
            @Override
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                Uri uri = request.getUrl();
                return handleUri(uri);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                Uri uri = Uri.parse(url);
                return handleUri(uri);
            }

            private boolean handleUri(Uri uri)
            {
                // The startsWith("http") test already covers https. A link whose extension Helpers
                // reports as pdf skips the in-app browser and falls through to the ACTION_VIEW
                // branch.
                if (uri != null && (uri.getScheme().startsWith("http") || uri.getScheme().startsWith("https"))
                        && !Helpers.getExtensionFromUri(getActivity(), uri).equals("pdf"))
                {
                    Intent browserIntent = new Intent(getActivity(), WebBrowserActivity.class);
                    browserIntent.putExtra("urlToLoad", uri.toString());
                    startActivity(browserIntent);
                }
                else if (uri != null && (uri.getScheme().startsWith("mailto")))
                {
                    Intent mailIntent = new Intent(Intent.ACTION_SENDTO, uri);
                    startActivity(mailIntent);
                }
                else
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // No installed app may view the link (a PDF without a viewer), and a file: link
                    // may not leave the app at all; either way the tap then does nothing.
                    try
                    {
                        startActivity(intent);
                    }
                    catch (Exception e)
                    {
                    }
                }
                return true;
            }
        });

        try
        {
            // Reading mActivity here relies on onAttach, which the fragment lifecycle runs before
            // onCreateView.
            PackageInfo pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
            String version = pInfo.versionName;

            String filePath = "html/" + getResources().getString(R.string.infofilename);
            InputStream istream = mActivity.getAssets().open(filePath);
            int size = istream.available();
            byte[] buffer = new byte[size];
            istream.read(buffer);
            istream.close();
            String htmlString = new String(buffer);

            htmlString = htmlString.replace("{#APPLICATIONVERSION}", version);

            // The base URL is the asset's own location, so relative links and images in the page
            // resolve inside the assets folder.
            aboutWebView.loadDataWithBaseURL("file:///android_asset/" + filePath, htmlString, "text/html", "UTF-8", null);
        }
        catch (Exception e)
        {
            // Any failure, such as a missing asset, leaves the WebView blank, but the inflated
            // view is still returned.
            e.printStackTrace();
        }

        return aboutView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // mActivity stays null when the context is not an Activity.
        if (context instanceof Activity)
        {
            mActivity = (Activity)context;
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mActivity = null;
    }
}
