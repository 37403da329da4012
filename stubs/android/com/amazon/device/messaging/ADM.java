/*
 * Stand-in for com.amazon.device.messaging.ADM (Amazon Device Messaging), because no registry
 * serves it. No ADM service exists on this host, so messaging is reported as unsupported and
 * registering does nothing. The registration id is the one last delivered to an
 * ADMMessageHandlerBase, kept in the app's preference file "adm_registration".
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.SharedPreferences;

public class ADM {

    private static final String PREFERENCES_FILE = "adm_registration";
    private static final String KEY_REGISTRATION_ID = "registration_id";

    private final Context context;

    public ADM(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * False: there is no ADM service to talk to.
     */
    public boolean isSupported() {
        return false;
    }

    /**
     * The stored registration id, or null when not registered.
     */
    public String getRegistrationId() {
        return getPreferences(context).getString(KEY_REGISTRATION_ID, null);
    }

    /**
     * Without an ADM service no registration result ever arrives, so nothing is done.
     */
    public void startRegister() {
    }

    /**
     * Stores (or, with null, removes) the registration id; used by ADMMessageHandlerBase.
     */
    static void storeRegistrationId(Context context, String registrationId) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if (registrationId == null) {
            editor.remove(KEY_REGISTRATION_ID);
        } else {
            editor.putString(KEY_REGISTRATION_ID, registrationId);
        }
        editor.apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }
}
