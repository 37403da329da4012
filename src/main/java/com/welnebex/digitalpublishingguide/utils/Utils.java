package com.welnebex.digitalpublishingguide.utils;

public class Utils {

    /**
     * Fills the support e-mail template (R.string.mail_content) in the order app name, customer
     * id, device id.
     */
    public static String getMailContent(String template, String appName, String customerId, String deviceId) {
        return String.format(template, appName, customerId, deviceId);
    }
}
