/*
 * Checks connectivity and offers two ways to open a link: a Custom Tab tinted with the primary
 * color, or a plain ACTION_VIEW intent. shouldOpenViaCustomTabs tells whether the first is
 * available.
 */
package com.welnebex.digitalpublishingguide.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.welnebex.digitalpublishingguide.R;

/**
 * Connectivity check and the ways web links are opened.
 */
public class InternetUtils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null, which counts as offline instead of throwing.
        if (connectivityManager == null) return false;
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that exists but is still connecting counts as unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * True when an installed browser supports Custom Tabs.
     */
    public static boolean shouldOpenViaCustomTabs(Context context) {
        // A null package list lets the library pick any Custom Tabs provider; a null result means
        // none is installed.
        return CustomTabsClient.getPackageName(context, null) != null;
    }

    /**
     * Opens the link in a Custom Tab tinted with the primary color.
     */
    public static void openLinkViaCustomTabs(Uri uri, Context context) {
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                .setShowTitle(true)
                .setToolbarColor(ContextCompat.getColor(context, R.color.primary))
                .build();
        customTabsIntent.launchUrl(context, uri);
    }

    public static Intent getLinkIntent(String url) {
        // The intent is returned unstarted, and Uri.parse does not validate the string.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }
}
