package com.obnomex.epaper.base;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

/**
 * The app's web view client: links that are no web page (mailto:, tel:, market: ...) go to the app that handles them.
 */
public abstract class BaseWebViewClient extends WebViewClient {

    public abstract FragmentActivity getActivity();

    /** true if the link was handled here; web pages (http, https) are left to the subclass */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        String scheme = Uri.parse(url).getScheme();
        if (scheme == null || scheme.equals("http") || scheme.equals("https") || scheme.equals("file") || scheme.equals("about"))
            return false;
        try {
            if (getActivity() != null)
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // no app for it
        }
        return true;
    }
}
