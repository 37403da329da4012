package com.welnebex.digitalpublishingguide.notifications.google;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Carries RegistrationIntentService's result back to whoever is set as the receiver. Results
 * arriving while no receiver is set are dropped.
 */
public class RegistrationReceiver extends ResultReceiver {

    private Receiver receiver;

    public RegistrationReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(Receiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (receiver != null) {
            receiver.onReceiveRegistrationResult(resultCode, resultData);
        }
    }

    public interface Receiver {
        void onReceiveRegistrationResult(int resultCode, Bundle resultData);
    }
}
