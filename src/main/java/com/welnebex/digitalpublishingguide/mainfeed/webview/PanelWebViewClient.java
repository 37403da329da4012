/*
 * Web view client for the side panel that keeps the current page in the view but sends every link
 * navigation out as an ACTION_VIEW intent through the listener's openWebsite. Resources whose URL
 * starts with the mobile Facebook site are stopped and opened the same way. Both
 * onPageCommitVisible and onPageFinished report completion to the listener, so it can be told more
 * than once for one page. The listener is fixed in the constructor and shared by every callback.
 */
package com.welnebex.digitalpublishingguide.mainfeed.webview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PanelWebViewClient extends WebViewClient {

    private PanelWebViewListener listener;

    /**
     * These are matched as plain string prefixes, so each scheme needs its own constant.
     */
    private static final String FACEBOOK_MOBILE_HTTP = "http://m.facebook.com";
    private static final String FACEBOOK_MOBILE_HTTPS = "https://m.facebook.com";

    public PanelWebViewClient(PanelWebViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    /**
     * Resources from the mobile facebook site (e.g. a fan page 'like' button) are not loaded
     * inside the panel but opened externally instead.
     */
    @Override
    public void onLoadResource(WebView view, String url) {
        if (url.startsWith(FACEBOOK_MOBILE_HTTP) || url.startsWith(FACEBOOK_MOBILE_HTTPS)) {
            // Loading in the view is halted before the intent is sent, and super is skipped for
            // these URLs.
            view.stopLoading();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            listener.openWebsite(intent);
            return;
        }
        super.onLoadResource(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        listener.openWebsite(browserIntent);
        // Returning true cancels the load inside the WebView, so the page never leaves the panel.
        return true;
    }

    /**
     * Newer Android versions call this WebResourceRequest overload, while the String overload
     * serves older ones; both must behave the same.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(request.getUrl().toString()));
        listener.openWebsite(browserIntent);
        return true;
    }


    @Override
    public void onPageFinished(WebView view, String url) {
        // This can follow the call from onPageCommitVisible, so the listener must tolerate repeat
        // notifications.
        listener.onWebViewFinishedLoading();
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
        listener.onWebViewFinishedLoading();
    }

}
