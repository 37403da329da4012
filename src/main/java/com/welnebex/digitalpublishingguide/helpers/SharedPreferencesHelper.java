package com.welnebex.digitalpublishingguide.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's own preference file. The file name must differ from the old
 * version's "user_preferences" and "ActivityMain", which OldVersionMigrator clears right after
 * saving the customer id through this helper.
 */
public class SharedPreferencesHelper {

    private static final String PREFERENCES_FILE = "app_preferences";

    /**
     * The value every unset string preference reads back as (the callers pass it as their
     * default).
     */
    private static final String INITIAL_VALUE = "bamboozlino";

    private SharedPreferences sharedPreferences;

    public SharedPreferencesHelper(Context context) {
        sharedPreferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    public String getSharedPreference(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }

    public boolean getSharedPreference(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    public int getSharedPreference(String key, int defaultValue) {
        return sharedPreferences.getInt(key, defaultValue);
    }

    public void setSharedPreference(String key, String value) {
        sharedPreferences.edit().putString(key, value).apply();
    }

    public void setSharedPreference(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    public void setSharedPreference(String key, int value) {
        sharedPreferences.edit().putInt(key, value).apply();
    }

    /**
     * True when the value is still the initial one, i.e. the preference was never set.
     */
    public boolean isStringPreferenceTheSame(String value) {
        return INITIAL_VALUE.equals(value);
    }

    /**
     * Plain equality of two values; two nulls count as equal.
     */
    public boolean isStringPreferenceTheSame(String value, String otherValue) {
        return value == null ? otherValue == null : value.equals(otherValue);
    }

    public boolean containsPreference(String key) {
        return sharedPreferences.contains(key);
    }

    public void clearSharedPreference(String key) {
        sharedPreferences.edit().remove(key).apply();
    }
}
