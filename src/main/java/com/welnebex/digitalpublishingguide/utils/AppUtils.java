package com.welnebex.digitalpublishingguide.utils;

/**
 * Build-wide switches and links of this app.
 */
public class AppUtils {

    private static final String APP_PACKAGE = "com.welnebex.digitalpublishingguide";
    private static final String PLAY_STORE_LINK = "https://play.google.com/store/apps/details?id=";

    /**
     * A white-label build hides the "powered by" views and the share "via"/hashtag texts.
     */
    public static boolean isWhiteLabel() {
        return false;
    }

    /**
     * The store page of this app, used in the share text.
     */
    public static String getAppStoreLink() {
        return PLAY_STORE_LINK + APP_PACKAGE;
    }

    /**
     * True leaves screenshots of the reader allowed (no FLAG_SECURE).
     */
    public static boolean disableScreenshotProtection() {
        return false;
    }
}
