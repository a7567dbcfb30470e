/*
 * Shows either a remote page or an HTML string in a full-screen dialog built on
 * BaseDialogFragment. The title comes from the arguments, and a close button dismisses the dialog.
 */
package com.obnomex.epaper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obnomex.epaper.base.BaseDialogFragment;

/**
 * A web page in a full-screen dialog: args "extraTitle", and "extraUrl" (a page) or "extraData" (HTML).
 */
public class WebViewFragment extends BaseDialogFragment {

    protected WebView mWebView;

    @Override
    protected String getTitle() {
        return getArguments() != null ? getArguments().getString("extraTitle") : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.webview_fragment, container, false);
        ((TextView) view.findViewById(R.id.navigation_TitleTextView)).setText(getTitle());
        view.findViewById(R.id.navigation_closeButton).setOnClickListener(v -> dismiss());
        mWebView = view.findViewById(R.id.webView);
        // A plain WebViewClient keeps link taps loading inside this web view instead of handing
        // them to another app.
        mWebView.setWebViewClient(new WebViewClient());
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // extraUrl takes precedence over extraData; with neither set, an empty HTML document is
        // loaded.
        if (args.getString("extraUrl") != null)
            mWebView.loadUrl(args.getString("extraUrl"));
        else
            mWebView.loadDataWithBaseURL(null, args.getString("extraData", ""), "text/html", "UTF-8", null);
        return view;
    }
}
