package com.welnebex.digitalpublishingguide.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

/**
 * The single notification channel push messages are posted to.
 */
public class NotificationChannelUtils {

    public static final String NOTIFICATION_CHANNEL_ID = "standard_notifications";

    /**
     * Creates (or renames) the channel. Channels exist only from API 26; earlier versions need
     * nothing.
     */
    public static void createNotificationChannel(NotificationManager notificationManager,
                                                 String name, String description) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name,
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(description);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
