/*
 * Drives the device's sign-up with the backend through a fixed chain. It stores a hashed device id
 * and a platform type, then registers, re-checks or migrates the customer, then gets a push token
 * from Amazon Device Messaging or Google Play services and sends it to the server. Stored state
 * lives behind RepositoryInterface, and its flags decide which step a call to
 * checkUserRegistration resumes at. Network calls run on the io scheduler and report back on the
 * main thread, and all their subscriptions share one CompositeDisposable.
 */
package com.welnebex.digitalpublishingguide.helpers.registration;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import com.amazon.device.messaging.ADM;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.welnebex.digitalpublishingguide.helpers.DataManager;
import com.welnebex.digitalpublishingguide.helpers.SharedPreferencesHelper;
import com.welnebex.digitalpublishingguide.helpers.api.PressPadConnectionHelper;
import com.welnebex.digitalpublishingguide.helpers.repository.RepositoryContainer;
import com.welnebex.digitalpublishingguide.helpers.repository.RepositoryInterface;
import com.welnebex.digitalpublishingguide.helpers.retrofit.RetrofitClientSingleton;
import com.welnebex.digitalpublishingguide.helpers.room.JengaRoomDatabase;
import com.welnebex.digitalpublishingguide.model.registration.ExistingUserValidation;
import com.welnebex.digitalpublishingguide.model.registration.UserRegistered;
import com.welnebex.digitalpublishingguide.notifications.google.RegistrationIntentService;
import com.welnebex.digitalpublishingguide.notifications.google.RegistrationReceiver;
import com.welnebex.digitalpublishingguide.utils.CryptoUtils;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import okhttp3.ResponseBody;

import retrofit2.HttpException;

/**
 * Implements the receiver callback so the token found by RegistrationIntentService comes back
 * through onReceiveRegistrationResult.
 */
public class UserRegistrationHelper implements RegistrationReceiver.Receiver {

    /**
     * Holds every pending network subscription, so clear() and the failure paths can dispose all
     * of them at once.
     */
    private CompositeDisposable compositeDisposable;

    private Context context;
    /**
     * Stays null when the Context-only constructor is used, so every notification is skipped; the
     * failure paths and onPushTokenRegistrationSuccess set it to null after one call, so each of
     * those outcomes is delivered at most once.
     */
    private UserRegistrationListener userRegistrationListener;
    private RepositoryInterface repositoryHelper;


    public UserRegistrationHelper(RepositoryInterface repositoryHelper,
                                  UserRegistrationListener userRegistrationListener,
                                  Context context) {
        this.repositoryHelper = repositoryHelper;
        this.userRegistrationListener = userRegistrationListener;
        this.context = context;
        this.compositeDisposable = new CompositeDisposable();
    }

    /**
     * Builds its own repository from the Room DAO, the PressPad connection helper and shared
     * preferences, and sets no listener.
     */
    public UserRegistrationHelper(Context context) {
        repositoryHelper = new RepositoryContainer
                (JengaRoomDatabase.getDatabase(context).jengaDao(),
                        new PressPadConnectionHelper(),
                        new SharedPreferencesHelper(context));
        this.context = context;
        this.compositeDisposable = new CompositeDisposable();
    }

    /**
     * Drops the context and disposes pending network calls, so results still in flight are not
     * delivered.
     */
    public void clear() {
        context = null;
        compositeDisposable.clear();
    }

    /**
     * Writes an id only on the first run: the SHA-1 of Settings.Secure.ANDROID_ID, so the same
     * ANDROID_ID always yields the same stored value and the raw id is not what gets saved.
     */
    private void setDeviceId() {
        if (repositoryHelper.isDeviceIdInitial()) {
            String deviceId = CryptoUtils.SHA1(Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID));
            repositoryHelper.saveNewDeviceId(deviceId);
        }
    }

    public String getDeviceId() {
        return repositoryHelper.getDeviceId();
    }

    /**
     * Decides only once, while the repository says the platform type is unset. Example: a null
     * installer on a device with manufacturer "Amazon" and model "KFTT" gives isKindle true; any
     * device whose installer name starts with "com.amazon" gives isFromAmazon true. Either one
     * stores true.
     */
    public void setPlatformType() {
        if (repositoryHelper.isPlatformTypeInitial()) {
            String installer =
                    context.getPackageManager().getInstallerPackageName(
                            context.getPackageName());

            boolean isFromAmazon = false;

            // getInstallerPackageName can return null when no installer is recorded, and the check
            // keeps isFromAmazon false instead of throwing.
            if (installer != null)
                isFromAmazon = installer.startsWith("com.amazon");

            boolean isKindle = Build.MANUFACTURER.equalsIgnoreCase("Amazon")
                    && (Build.MODEL.equalsIgnoreCase("Kindle Fire") || Build.MODEL
                    .startsWith("KF"));

            repositoryHelper.setPlatformType(isFromAmazon || isKindle);
        }
    }

    public String getPlatformType() {
        return repositoryHelper.getPlatformType();
    }

    /**
     * The order matters: registerOrCheckUser sends the device id and platform type, so both must
     * be stored first.
     */
    public void checkUserRegistration() {
        setDeviceId();       //we need deviceId and platform type
        setPlatformType();   //before registering or checking the user
        registerOrCheckUser(); //method do every necessary check and registration/checking if needed
    }

    /**
     * Disposes all pending calls and notifies the listener once, so a later callback has no one
     * left to reach.
     */
    public void onUserRegistrationFailure(String action) {
        compositeDisposable.clear();
        if (userRegistrationListener != null) {
            userRegistrationListener.onUserRegistrationFailure(action);
            userRegistrationListener = null;
        }
    }

    public void onPushTokenFailure(String action) {
        compositeDisposable.clear();
        if (userRegistrationListener != null) {
            userRegistrationListener.onPushTokenFailure(action);
            userRegistrationListener = null;
        }
    }

    /**
     * The customer is marked validated and saved before the push token step, so a later run of
     * registerOrCheckUser skips registration.
     */
    public void onUserRegistrationSuccess(UserRegistered response) {
        repositoryHelper.setCustomerValidated();
        repositoryHelper.saveUser(response);
        obtainPushToken();
    }

    /**
     * This is the end of a full run, reached only after the server accepts a new push token.
     */
    private void onPushTokenRegistrationSuccess() {
        if (userRegistrationListener != null) {
            userRegistrationListener.onUserRegistrationSuccess();
            userRegistrationListener = null;
        }
    }

    /*If there is no saved customerId, we register the user
    and obtain a customerId.
    If the customer isn't validated yet, we check the existing user.
    Then we check if there is no pushToken.
    If there isn't we obtain one,
    if there is we just confirm registration*/
    public void registerOrCheckUser() {
        if (repositoryHelper.isCustomerInitial()) {
            registerUser(getDeviceId(), getPlatformType());
        } else if (!repositoryHelper.isCustomerValidated()) {
            checkExistingUser();
        } else if (repositoryHelper.isPushTokenInitial()) {
            obtainPushToken();
        } else {
            // Everything is already stored, so success is reported with no network call, and the
            // listener reference is kept.
            if (userRegistrationListener != null)
                userRegistrationListener.onUserRegistrationSuccess();
        }
    }

    /**
     * Runs when a customer id exists but was never validated. A successful check marks the
     * customer validated, then takes the same push-token branch as registerOrCheckUser.
     */
    private void checkExistingUser() {
        repositoryHelper.checkExistingUser().observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new SingleObserver<ExistingUserValidation>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onSuccess(ExistingUserValidation response) {
                        repositoryHelper.setCustomerValidated();
                        if (repositoryHelper.isPushTokenInitial()) {
                            obtainPushToken();
                        } else {
                            if (userRegistrationListener != null)
                                userRegistrationListener.onUserRegistrationSuccess();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A 403 on the check is treated as a customer the server rejects. It is
                        // re-registered as a migration carrying the stored customer id, and marked
                        // validated once that succeeds. Any other error ends the flow as a failure.
                        if (e instanceof HttpException && ((HttpException) e).code() == 403) {
                            migrateUser(getDeviceId(), getPlatformType());
                        } else {
                            onUserRegistrationFailure("checking user");
                        }
                    }
                });
    }

    private void migrateUser(String deviceId, String platformType) {
        registerUser(deviceId, platformType, true);
    }

    public void registerUser(String deviceId, String platformType) {
        registerUser(deviceId, platformType, false);
    }

    /**
     * Registration and migration share this observer; isMigration only changes which endpoint
     * chooseUserRegistration calls.
     */
    public void registerUser(final String deviceId, String platformType, boolean isMigration) {
        Single<UserRegistered> single = chooseUserRegistration(deviceId, platformType, isMigration);

        single.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new SingleObserver<UserRegistered>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Set when the call starts and reset to null on error, so it holds the id
                        // only while registration is pending or after it succeeded.
                        DataManager.deviceId = deviceId;
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onSuccess(UserRegistered response) {
                        onUserRegistrationSuccess(response);
                    }

                    @Override
                    public void onError(Throwable e) {
                        DataManager.deviceId = null;
                        onUserRegistrationFailure("registering user");
                    }
                });
    }

    /**
     * A migration sends the stored customer id along with the device id and platform type; a new
     * registration sends only those two.
     */
    private Single<UserRegistered> chooseUserRegistration(String deviceId, String platformType, boolean isMigration) {
        return isMigration ?
                RetrofitClientSingleton.getServiceApp().migrateCustomer("YOUR_API_KEY", deviceId,
                        platformType, repositoryHelper.getCustomerId()) :
                RetrofitClientSingleton.getServiceApp().postNewCustomer("YOUR_API_KEY", deviceId,
                        platformType);
    }

    /**
     * repositoryHelper.isKindle() picks Amazon Device Messaging; every other case goes to Google
     * Play services.
     */
    private void obtainPushToken() {
        if (repositoryHelper.isKindle())
            obtainPushTokenFromAmazon();
        else
            obtainPushTokenFromGooglePlay();
    }

    /**
     * If ADM is unsupported, the flow ends as a push-token failure. With no registration id yet,
     * startRegister is called and this method returns without notifying anyone; an existing id
     * goes through checkNewPushToken.
     */
    private void obtainPushTokenFromAmazon() {
        ADM adm = new ADM(context);

        if (adm.isSupported()) {
            final String registrationId = adm.getRegistrationId();

            if (registrationId == null) {
                adm.startRegister();
            } else {
                checkNewPushToken(registrationId);
            }

        } else {
            onPushTokenFailure("push token from amazon");
        }
    }

    /**
     * Play services must report SUCCESS. Then a RegistrationReceiver bound to a Handler on the
     * calling thread's looper is passed to RegistrationIntentService, which reports back through
     * onReceiveRegistrationResult. Any other status, or any throwable, ends in onPushTokenFailure.
     */
    private void obtainPushTokenFromGooglePlay() {

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result;

        try {
            result = googleAPI.isGooglePlayServicesAvailable(context);
            if (result == ConnectionResult.SUCCESS) {
                registrationReceiver = new RegistrationReceiver(new Handler());
                registrationReceiver.setReceiver(this);

                Intent intent = new Intent(context, RegistrationIntentService.class);
                intent.putExtra(RegistrationIntentService.RECEIVER_TAG, registrationReceiver);
                context.startService(intent);
            } else {
                onPushTokenFailure("google play from amazon");
            }

        } catch (Throwable e) {
            onPushTokenFailure("google play from amazon");
        }
    }

    /**
     * Kept as a field so the result callback can unhook this helper from the same receiver it
     * registered.
     */
    private RegistrationReceiver registrationReceiver;
    @Override
    public void onReceiveRegistrationResult(int resultCode, Bundle resultData) {
        registrationReceiver.setReceiver(null);
        // A null bundle ends the flow here without any listener call.
        if (resultData != null) {
            String pushToken = resultData.getString(RegistrationIntentService.TOKEN_TAG);
            checkNewPushToken(pushToken);
        }
    }

    /**
     * When the repository says the token matches the stored one, the send is skipped and the
     * listener is told of success directly.
     */
    public void checkNewPushToken(String pushToken) {
        if (!repositoryHelper.isPushTokenTheSame(pushToken)) {
            sendPushToken(pushToken);
        } else {
            if (userRegistrationListener != null)
                userRegistrationListener.onUserRegistrationSuccess();
        }
    }

    /**
     * The token is saved only after the server accepts it. After a failed send the stored token
     * still differs, so the next check sends it again.
     */
    public void sendPushToken(final String pushToken) {
        RetrofitClientSingleton.getServiceApp().postCustomersPushToken("YOUR_API_KEY",
                pushToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<ResponseBody>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onSuccess(ResponseBody value) {
                        repositoryHelper.savePushToken(pushToken);
                        onPushTokenRegistrationSuccess();
                        compositeDisposable.clear();
                    }

                    @Override
                    public void onError(Throwable e) {
                        onPushTokenFailure("sending push token to presspad");
                    }
                });
    }
}
