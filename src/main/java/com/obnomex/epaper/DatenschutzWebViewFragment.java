package com.obnomex.epaper;

/**
 * The privacy statement ("Datenschutz") in a full-screen dialog, with the args of WebViewFragment.
 */
public class DatenschutzWebViewFragment extends WebViewFragment {
}
