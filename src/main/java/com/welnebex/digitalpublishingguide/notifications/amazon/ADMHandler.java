/*
 * Receives Amazon Device Messaging callbacks and hands them to the app's helpers. Message intents
 * go to NotificationsHelper, while registration success and failure go to UserRegistrationHelper
 * so a new token can be checked or the failure reported.
 */
package com.welnebex.digitalpublishingguide.notifications.amazon;

import android.content.Intent;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.welnebex.digitalpublishingguide.helpers.registration.UserRegistrationHelper;
import com.welnebex.digitalpublishingguide.notifications.NotificationsHelper;

public class ADMHandler extends ADMMessageHandlerBase {

    public ADMHandler() {
        super(ADMHandler.class.getName());
    }

    /**
     * Lets the messaging library or a subclass name the handler; the no-argument form uses this
     * class's own name.
     */
    public ADMHandler(String className) {
        super(className);
    }

    @Override
    protected void onMessage(Intent intent) {
        new NotificationsHelper(getApplicationContext()).postprocessNotification(intent, getApplicationContext());
    }

    @Override
    protected void onRegistrationError(String reason) {
        new UserRegistrationHelper(getApplicationContext()).onPushTokenFailure(reason);
    }

    @Override
    protected void onRegistered(String newRegistrationId) {
        new UserRegistrationHelper(getApplicationContext()).checkNewPushToken(newRegistrationId);
    }

    @Override
    protected void onUnregistered(String oldRegistrationId) {

    }

    /**
     * Broadcast receiver that the messaging library uses to route incoming events to ADMHandler.
     */
    public static class Receiver extends ADMMessageReceiver {
        public Receiver() {
            super(ADMHandler.class);
        }
    }
}
