package com.welnebex.digitalpublishingguide.utils;

import com.welnebex.digitalpublishingguide.base.Config;

/**
 * URLs built on the client. Covers are served by the backend under "covers/", sized by a single
 * height or width in pixels.
 */
public class UrlUtils {

    private static final String PLATFORM_WEBSITE = "https://www.platform.example/";

    /**
     * The platform's website, tagged with the store the app came from.
     */
    public static String getPresspadWebsite(boolean isKindle) {
        return PLATFORM_WEBSITE + (isKindle ? "?source=amazon_appstore" : "?source=google_play");
    }

    /**
     * coverFileName is the cover's file_name as the server sends it, a name relative to "covers/".
     */
    public static String getImageUrlForDetailPortrait(String coverFileName, int px) {
        return Config.BASE_URL + "covers/" + coverFileName + "?height=" + px;
    }

    public static String getImageUrlForDetailLandscape(String coverFileName, int px) {
        return Config.BASE_URL + "covers/" + coverFileName + "?width=" + px;
    }
}
