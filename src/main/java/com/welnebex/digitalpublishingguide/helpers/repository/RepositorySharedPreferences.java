/*
 * Reads and writes app state in preferences through SharedPreferencesHelper: customer id, device
 * id, push token, platform type, first-launch, new-user and validation flags, and per-issue page
 * numbers. String values fall back to one shared default string, and the various "Initial" checks
 * pass the stored value to the helper's one-argument isStringPreferenceTheSame. Saving a device id
 * or customer id also updates the static fields in DataManager, which AuthInterceptor reads to
 * sign customer requests.
 */
package com.welnebex.digitalpublishingguide.helpers.repository;

import com.welnebex.digitalpublishingguide.helpers.DataManager;
import com.welnebex.digitalpublishingguide.helpers.SharedPreferencesHelper;

/**
 * Field where all preferences data and logic for checking/modification preferences should be
 */
public class RepositorySharedPreferences {

    /**
     * Values are stored under these exact strings; changing one leaves data saved under the old
     * key unreachable.
     */
    private static final String KEY_FIRST_LAUNCH = "firstLaunch";
    private static final String KEY_PLATFORM_TYPE = "platformType";
    private static final String KEY_DEVICE_ID = "deviceID";
    private static final String KEY_PUSH_TOKEN = "poshToken";
    private static final String KEY_NEW_USER = "newUser";
    private static final String KEY_REGISTERED_CUSTOMER = "customer";

    private static final String KEY_IS_THAT_KINDLE = "isThatKindle";
    /**
     * Used directly as the preference key of the boolean validated flag.
     */
    public static final String CUSTOMER_VALIDATED = "VALIDATED";
    //----------------------------------------Type of stores----------------------------------------
    private static final String STORETYPE_GOOGLE_PLAY = "google_play";
    private static final String STORETYPE_AMAZON = "amazon_appstore";

    private SharedPreferencesHelper sharedPreferencesHelper;

    protected RepositorySharedPreferences(SharedPreferencesHelper sharedPreferencesHelper) {
        this.sharedPreferencesHelper = sharedPreferencesHelper;
    }

    //---------------------------------------User info--------------------------------------------
    protected String getCustomerId() {
        // Returns the shared default string until saveUser stores an id; device id, platform type
        // and push token use the same default.
        return sharedPreferencesHelper.getSharedPreference(KEY_REGISTERED_CUSTOMER,
                                        "bamboozlino");
    }

    protected String getDeviceId() {
        return sharedPreferencesHelper.getSharedPreference(KEY_DEVICE_ID,
                                        "bamboozlino");
    }

    //---------------------------------------New user---------------------------------------------
    protected void completeRegistrationOnSuccess() {
        // Once written false, isItNewUser returns false for as long as this key stays stored.
        sharedPreferencesHelper.setSharedPreference(KEY_NEW_USER, false);
    }

    protected boolean isKindle(){
        // Defaults to true when setPlatformType has never run.
        return sharedPreferencesHelper.getSharedPreference(KEY_IS_THAT_KINDLE, true);
    }

    //---------------------------------------First Launch-----------------------------------------
    protected boolean isItFirstLaunch() {
        // True until completeFirstLaunch writes false.
        return sharedPreferencesHelper.getSharedPreference(KEY_FIRST_LAUNCH, true);
    }

    protected void completeFirstLaunch() {
        sharedPreferencesHelper.setSharedPreference(KEY_FIRST_LAUNCH, false);
    }

    //---------------------------------------New user---------------------------------------------
    protected boolean isItNewUser() {
        return sharedPreferencesHelper.getSharedPreference(KEY_NEW_USER, true);
    }

    //---------------------------------------Device id--------------------------------------------
    protected boolean isDeviceIdInitial() {
        return isStringValueTheSameAsInitial(getDeviceId());
    }

    protected void saveNewDeviceId(String deviceId) {
        // Both the stored value and the in-memory DataManager copy are updated, so signing picks
        // up the new id without a reload.
        sharedPreferencesHelper.setSharedPreference(KEY_DEVICE_ID, deviceId);
        DataManager.deviceId = deviceId;
    }

    //---------------------------------------Platform type----------------------------------------
    protected String getPlatformType() {
        return sharedPreferencesHelper.getSharedPreference(KEY_PLATFORM_TYPE,
                "bamboozlino");
    }

    protected boolean isPlatformTypeInitial() {
        return isStringValueTheSameAsInitial(getPlatformType());
    }
    //---------------------------------------storing functionality--------------------------------
    protected boolean isStringValueTheSameAsInitial(String value) {
        return sharedPreferencesHelper.isStringPreferenceTheSame(value);
    }

    protected void setPlatformType(boolean isKindle){
        // Writes two keys that must agree: the Amazon store type always goes with the Kindle flag
        // set true, Google Play with it false.
        if (isKindle) {
            sharedPreferencesHelper.setSharedPreference(KEY_PLATFORM_TYPE, STORETYPE_AMAZON);
            sharedPreferencesHelper.setSharedPreference(KEY_IS_THAT_KINDLE, true);
        } else {
            sharedPreferencesHelper.setSharedPreference(KEY_PLATFORM_TYPE, STORETYPE_GOOGLE_PLAY);
            sharedPreferencesHelper.setSharedPreference(KEY_IS_THAT_KINDLE, false);
        }
    }


    //---------------------------------------Customer validation-------------------------------------
    protected boolean isCustomerInitial(){
        return isStringValueTheSameAsInitial(getCustomerId());
    }

    public boolean isCustomerValidated() {
        // False until setCustomerValidated has run.
        return sharedPreferencesHelper.getSharedPreference(CUSTOMER_VALIDATED, false);
    }

    public void setCustomerValidated(){
        sharedPreferencesHelper.setSharedPreference(CUSTOMER_VALIDATED, true);
    }
    //---------------------------------------Push token-------------------------------------------
    protected boolean isPushTokenInitial(){
        return isStringValueTheSameAsInitial(getPushToken());
    }

    protected String getPushToken() {
        return sharedPreferencesHelper.getSharedPreference(KEY_PUSH_TOKEN,
                "bamboozlino");
    }

    //----------------------------------------Customer---------------------------------------------
    protected void saveUser(String userId) {
        // Sets the static field first, then stores that same value, so memory and preferences hold
        // one id.
        DataManager.customerId = userId;
        sharedPreferencesHelper.setSharedPreference(KEY_REGISTERED_CUSTOMER, DataManager.customerId);
    }

    protected boolean isPushTokenTheSame(String newPushToken){
        // Compares against the stored token, which is the default string when none has been saved.
        return sharedPreferencesHelper.isStringPreferenceTheSame(newPushToken, getPushToken());
    }

    protected void savePushToken(String newPushToken) {
        sharedPreferencesHelper.setSharedPreference(KEY_PUSH_TOKEN, newPushToken);
    }

    //------------------------------------Working with downloaded issues---------------------------
    protected boolean containsPreference(String key){
        return sharedPreferencesHelper.containsPreference(key);
    }

    protected int getPageNumberOfCurrentIssue(String key){
        // Keys are supplied per issue by the caller; a missing key reads as page 0.
        return sharedPreferencesHelper.getSharedPreference(key, 0);
    }

    protected void setPageNumberOfCurrentIssue(String key, int pageNumber){
        sharedPreferencesHelper.setSharedPreference(key, pageNumber);
    }

    protected void deleteFileFromDatabase(String key){
        // Each issue owns two entries: a key of "123" clears both "123" and "123pdf".
        sharedPreferencesHelper.clearSharedPreference(key);
        sharedPreferencesHelper.clearSharedPreference(key + "pdf");
    }
}
