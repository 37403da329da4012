/*
 * Stand-in for com.google.android.gms.iid.InstanceID (legacy Google Cloud Messaging client),
 * because no registry serves it. A token is a random UUID made once per app install (per sender
 * and scope) and kept in the app's preference file "gcm_instance_id".
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private static final String PREFERENCES_FILE = "gcm_instance_id";
    private static final String KEY_TOKEN_PREFIX = "token|";

    private final Context context;

    private InstanceID(Context context) {
        this.context = context.getApplicationContext();
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /**
     * Returns the stored token for this sender and scope, making one on first use.
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        String key = KEY_TOKEN_PREFIX + authorizedEntity + "|" + scope;
        String token = preferences.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            if (!preferences.edit().putString(key, token).commit()) {
                throw new IOException("token could not be stored");
            }
        }
        return token;
    }
}
