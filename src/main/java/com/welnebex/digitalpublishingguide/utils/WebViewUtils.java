package com.welnebex.digitalpublishingguide.utils;

import java.util.Locale;

/**
 * Builds the HTML of the drawer's social panels from the string templates facebook_source and
 * twitter_source. The templates are String.format patterns, so a literal % is written %%.
 */
public class WebViewUtils {

    /**
     * facebook_source: %1$s page id, %2$s page name, %3$d width, %4$d height.
     */
    public static String getHtml(String template, String id, String name, int width, int height) {
        return String.format(Locale.US, template, id, name, width, height);
    }

    /**
     * twitter_source: %1$s account id, %2$s account name.
     */
    public static String getHtml(String template, String id, String name) {
        return String.format(Locale.US, template, id, name);
    }
}
