/*
 * Stand-in for com.amazon.device.messaging.ADMMessageHandlerBase (Amazon Device Messaging),
 * because no registry serves it. It routes the intents ADMMessageReceiver hands it:
 * a REGISTRATION intent with "registration_id", "error" or "unregistered", and a RECEIVE intent
 * whose extras are the message.
 */
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {

    static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    private static final String EXTRA_REGISTRATION_ID = "registration_id";
    private static final String EXTRA_ERROR = "error";
    private static final String EXTRA_UNREGISTERED = "unregistered";

    public ADMMessageHandlerBase(String className) {
        super(className);
    }

    protected abstract void onMessage(Intent intent);

    protected abstract void onRegistrationError(String errorId);

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (ACTION_REGISTRATION.equals(action)) {
            String error = intent.getStringExtra(EXTRA_ERROR);
            String unregistered = intent.getStringExtra(EXTRA_UNREGISTERED);
            String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
            if (error != null) {
                onRegistrationError(error);
            } else if (unregistered != null) {
                ADM.storeRegistrationId(this, null);
                onUnregistered(unregistered);
            } else if (registrationId != null) {
                ADM.storeRegistrationId(this, registrationId);
                onRegistered(registrationId);
            }
        } else if (ACTION_RECEIVE.equals(action)) {
            onMessage(intent);
        }
    }
}
