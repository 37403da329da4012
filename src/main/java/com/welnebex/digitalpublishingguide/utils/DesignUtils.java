package com.welnebex.digitalpublishingguide.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen measurements for laying out the issue grid and the drawer panel.
 */
public class DesignUtils {

    /**
     * Height in dp that one row of covers needs.
     */
    private static final int ROW_HEIGHT_DP = 300;
    private static final int MAX_ROWS = 4;

    /**
     * Rows of the horizontal issue grid: as many rows of ROW_HEIGHT_DP as the current screen
     * height holds (so a landscape phone gets one row and a portrait phone two), at least 1 and
     * at most MAX_ROWS.
     */
    public static int getNumberOfRows(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        int heightDp = configuration.screenHeightDp;
        if (heightDp == Configuration.SCREEN_HEIGHT_DP_UNDEFINED) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            heightDp = (int) (metrics.heightPixels / metrics.density);
        }
        int rows = heightDp / ROW_HEIGHT_DP;
        return Math.max(1, Math.min(MAX_ROWS, rows));
    }

    /**
     * Height of the display in px.
     */
    public static float getWindowHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
