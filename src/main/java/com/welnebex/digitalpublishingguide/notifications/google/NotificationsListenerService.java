/*
 * Receives Google Cloud Messaging data messages and passes the sender and payload bundle to
 * NotificationsHelper, which decides whether a notification is posted.
 */
package com.welnebex.digitalpublishingguide.notifications.google;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.welnebex.digitalpublishingguide.notifications.NotificationsHelper;

public class NotificationsListenerService extends GcmListenerService {

    private static final String TAG = "notifications";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        new NotificationsHelper(getApplicationContext()).postprocessNotification(from, data, getApplicationContext());
    }

}
