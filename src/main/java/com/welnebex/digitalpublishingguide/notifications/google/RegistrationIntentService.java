package com.welnebex.digitalpublishingguide.notifications.google;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.android.gms.iid.InstanceID;
import com.welnebex.digitalpublishingguide.helpers.DataManager;
import com.welnebex.digitalpublishingguide.helpers.registration.UserRegistrationHelper;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    public static final String TOKEN_TAG = "token";
    public static final String RECEIVER_TAG = "receiver";
    public static final String CHANGE_TOKEN_TAG = "receiver";
    String token;

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
            try{
                InstanceID instanceID = InstanceID.getInstance(this);
                token = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM", null);
                // A ResultReceiver extra means a caller is waiting for the first-launch token; it
                // is answered only while the first-launch flag is still false. A plain string
                // under the same key instead marks a token update.
                if(intent != null && intent.getParcelableExtra(RECEIVER_TAG) != null && !DataManager.userRegistration.wasPushTokenInFirstLaunchObtained){
                    tokenObtainedViaCode(intent);
                }else if(intent != null && intent.getStringExtra(RECEIVER_TAG) != null && intent.getParcelableExtra(RECEIVER_TAG) == null){
                    tokenObtainedViaUpdate();
                }

            }catch(IOException e){
                e.printStackTrace();
                // The failure is reported with an empty reason; the exception message is not
                // passed on.
                new UserRegistrationHelper(getApplicationContext()).onPushTokenFailure("");
            }

    }

    private void tokenObtainedViaUpdate() {
        new UserRegistrationHelper(getApplicationContext()).checkNewPushToken(token);
    }

    private void tokenObtainedViaCode(Intent intent) {
        // Set before sending, so a later start of this service with a receiver delivers nothing.
        DataManager.userRegistration.wasPushTokenInFirstLaunchObtained = true;
        ResultReceiver deliveryReceiver = intent.getParcelableExtra(RECEIVER_TAG);
        Bundle bundle = new Bundle();
        // The waiting receiver reads the token under TOKEN_TAG.
        bundle.putString(TOKEN_TAG, token);
        deliveryReceiver.send(666, bundle);
    }


}
