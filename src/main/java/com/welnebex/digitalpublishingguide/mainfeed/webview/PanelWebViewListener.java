package com.welnebex.digitalpublishingguide.mainfeed.webview;

import android.content.Intent;

/**
 * Callbacks of PanelWebViewClient to the activity hosting the drawer's social panel.
 */
public interface PanelWebViewListener {

    void openWebsite(Intent intent);

    void onWebViewFinishedLoading();
}
