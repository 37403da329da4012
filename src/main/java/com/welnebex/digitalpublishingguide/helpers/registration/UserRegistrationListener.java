package com.welnebex.digitalpublishingguide.helpers.registration;

/**
 * Results of UserRegistrationHelper's registration and push-token steps.
 */
public interface UserRegistrationListener {
    void onUserRegistrationFailure(String cause);

    void onPushTokenFailure(String error);

    void onUserRegistrationSuccess();
}
