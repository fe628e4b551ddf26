package com.sylera.geegjob;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * Shows one web page in a WebView. Links open in the same view. With shouldUpdateTitle the
 * hosting activity's title follows the page title.
 */
public class WebBrowserFragment extends Fragment {

    private static final String ARG_URL = "urlToLoad";
    private static final String ARG_SHOULD_UPDATE_TITLE = "shouldUpdateTitle";

    private String urlToLoad;
    private boolean shouldUpdateTitle;

    private ProgressBar loadingProgressBar;

    public static WebBrowserFragment newInstance(String url, boolean shouldUpdateTitle) {
        WebBrowserFragment fragment = new WebBrowserFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putBoolean(ARG_SHOULD_UPDATE_TITLE, shouldUpdateTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        urlToLoad = getArguments().getString(ARG_URL);
        shouldUpdateTitle = getArguments().getBoolean(ARG_SHOULD_UPDATE_TITLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_browser, container, false);

        WebView webView = view.findViewById(R.id.browserWebView);
        loadingProgressBar = view.findViewById(R.id.browserLoadingProgressBar);

        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loadingProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadingProgressBar.setVisibility(View.GONE);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The page can report its title after the fragment has left its activity.
                if (shouldUpdateTitle && getActivity() != null) {
                    getActivity().setTitle(title);
                }
            }
        });

        webView.loadUrl(urlToLoad);

        return view;
    }
}
