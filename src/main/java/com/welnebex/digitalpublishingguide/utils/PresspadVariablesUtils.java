package com.welnebex.digitalpublishingguide.utils;

public class PresspadVariablesUtils {

    /**
     * Suffix of the customer signing secret: the secret is SHA1(deviceId + this value).
     */
    public static String getPresspoli() {
        return "YOUR_PRESSPOLI";
    }
}
