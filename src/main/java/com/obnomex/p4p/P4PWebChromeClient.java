/*
 * Configures a WebView for scripts, DOM storage, pop-up windows and autoplay, and handles two
 * browser-chrome events for it: requests to open a new window and requests to show page content
 * fullscreen. A new window gets a throwaway WebView whose first navigation goes to the activity
 * callback first, then to the App. If neither claims it and the callback is a P4PActivity, the URL
 * is opened in an external browser. Fullscreen views are passed to the activity callback. The end
 * of playback, from a native VideoView or from an HTML5 video reported through the injected
 * JavaScript bridge, leads to onHideCustomView.
 */
package com.obnomex.p4p;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

public class P4PWebChromeClient extends WebChromeClient {
    private static final String DBG_TAG = "P4PWebChromeClient";
    private static final boolean DBG = false;
    /**
     * Implemented by the hosting screen. The client forwards fullscreen show and hide events to it
     * and lets it claim URLs opened in new windows before any other handling.
     */
    public interface ActivityCallback {
        public boolean webViewShouldOverrideUrlLoadingForNewWindow(WebView webView, String url);
        public void onHideCustomView();
        public void onShowCustomView(View view, CustomViewCallback callback);
    }

    private final WebView webView;
    private final ActivityCallback activityCallback;
    /**
     * Besides storing its arguments, the constructor installs itself as the WebView's chrome
     * client and registers the bridge under the name the injected script calls, so pages relying
     * on either must load after it runs. Enabling multiple windows together with script-opened
     * windows is what makes WebView call onCreateWindow.
     */
    public P4PWebChromeClient(ActivityCallback activityCallback, WebView webView){
        this.activityCallback = activityCallback;
        this.webView = webView;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setWebChromeClient(this);
        webView.addJavascriptInterface(new VideoEndBridge(), "_VideoEnabledWebView");
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        // Lets media start without a user tap, so page videos can autoplay.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
    }

    @Override
    public boolean onCreateWindow(final WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {

        // The new WebView is not added to any layout here; it only serves to catch the first URL
        // the page loads into the new window.
        final WebView newWebView = new WebView(webView.getContext());
        newWebView.setWebViewClient(new WebViewClient() {

            // Returns true when the URL is consumed by the activity callback, then by the App, or
            // finally, when the callback is a P4PActivity, by opening it in an external browser.
            // False lets the new WebView load it itself.
            private boolean handleUrlLoading(WebView view, String url) {
                if (activityCallback.webViewShouldOverrideUrlLoadingForNewWindow(view, url)) {
                    return true;
                }
                if (App.get().webViewShouldOverrideUrlLoadingForNewWindow(view, url)) {
                    return true;
                }

                if (activityCallback instanceof P4PActivity) {

                    // Detaching the client keeps further navigations of this throwaway view from
                    // reaching this handler again.
                    view.setWebViewClient(null);

                    // Destruction is posted with a 1000 ms delay instead of done inside this
                    // callback, which is still running for that same view; any error during
                    // teardown is ignored.
                    newWebView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                newWebView.stopLoading();
                                newWebView.destroy();
                            } catch (Throwable ignored) {
                            }
                        }
                    }, 1000);

                    ((P4PActivity) activityCallback).openUrlInBrowser(url);
                    return true;
                }

                return false;
            }

            // API 24 and later call this overload and older releases call the String one below, so
            // both route through handleUrlLoading.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (handleUrlLoading(view, request.getUrl().toString())) {
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, request);
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (handleUrlLoading(view, url)) {
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

            // Once a page actually starts loading in the new window, the client is removed so
            // later navigations there follow default WebView behaviour.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                view.setWebViewClient(null);
            }
        });
        ((WebView.WebViewTransport)resultMsg.obj).setWebView(newWebView);
        resultMsg.sendToTarget();

        return true;
    }

    @Override
    public void onHideCustomView() {
        activityCallback.onHideCustomView();
    }

    /**
     * The requested orientation is dropped; handling is the same as in the two-argument form.
     */
    @Override
    public void onShowCustomView(View view,  int requestedOrientation, CustomViewCallback callback) {
        onShowCustomView(view, callback);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {

        // Only FrameLayout containers are handled; their focused child shows how the video is
        // rendered.
        if(view instanceof FrameLayout){

            activityCallback.onShowCustomView(view, callback);

            final FrameLayout frame = (FrameLayout) view;
            final View videoView = frame.getFocusedChild();

            view.setBackgroundColor(Color.BLACK);

            // A native VideoView reports the end of playback directly through its MediaPlayer
            // listeners.
            if(videoView instanceof VideoView){
                final VideoView viewLocal = (VideoView) videoView;
                viewLocal.setOnCompletionListener(onCompletionListener);
                viewLocal.setOnErrorListener(onErrorListener);
            } else if(webView != null && webView.getSettings().getJavaScriptEnabled()){

                // A SurfaceView child means the page's own HTML5 video is playing, so the end of
                // playback is detected by a script injected into the main WebView as a javascript:
                // URL.
                if(videoView instanceof SurfaceView){
                    // hooks the page's HTML5 video 'ended' event to notifyVideoEnd()
                    String src = "javascript:";
                    src += "var _ytrp_html5_video_last;";
                    src += "var _ytrp_html5_video = document.getElementsByTagName('video')[0];";
                    // Remembering the last hooked video keeps a repeated fullscreen request for
                    // the same element from adding a second 'ended' listener.
                    src += "if (_ytrp_html5_video != undefined && _ytrp_html5_video != _ytrp_html5_video_last) {";
                    {
                        src += "_ytrp_html5_video_last = _ytrp_html5_video;";
                        src += "function _ytrp_html5_video_ended() {";
                        {
                            src += "_VideoEnabledWebView.notifyVideoEnd();";
                        }
                        src += "}";
                        src += "_ytrp_html5_video.addEventListener('ended', _ytrp_html5_video_ended);";
                    }
                    src += "}";
                    webView.loadUrl(src);
                }
            }
        }
    }

    /**
     * Playback finishing closes the fullscreen view through the activity callback.
     */
    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            onHideCustomView();
        }
    };

    /**
     * Returning false marks the error as unhandled, which under MediaPlayer's contract makes it
     * call the completion listener, so an error also closes the fullscreen view.
     */
    private MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            return false;
        }
    };

    /**
     * This class is the place that the fullscreen youtube callback
     * is sent.
     */
    final class VideoEndBridge{
        /**
         * Called from page JavaScript on a WebView background thread, so the hide is posted to the
         * main looper, where view changes must happen.
         */
        @JavascriptInterface
        public void notifyVideoEnd()
        {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onHideCustomView();
                }
            });
        }
    }


}
