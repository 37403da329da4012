/*
 * Acknowledges a Play purchase as an RxJava Single, emitting true once the billing service accepts
 * it or the purchase is already acknowledged. The request goes through ReactivePlayBilling, and
 * the response listener resubmits the same parameters after a failed response. Tracing the
 * counter: the first call sets attempt to 1, and each failed response below 3 increments it and
 * retries. The failure that arrives when attempt is 3 emits an error, so the service is called
 * three times at most. The counter is a field of the SingleOnSubscribe built inside each
 * acknowledgeNonConsumable call, so every call starts from zero.
 */
package com.welnebex.digitalpublishingguide.helpers.payments.google;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

/**
 * Responsible for acknowledging purchases, retrying failed
 * acknowledgements up to MAX_ATTEMPTS times.
 */
public class PlayPurchaseAcknowledger {

    private static final int MAX_ATTEMPTS = 3;

    private ReactivePlayBilling reactivePlayBilling;

    public PlayPurchaseAcknowledger(ReactivePlayBilling reactivePlayBilling) {
        this.reactivePlayBilling = reactivePlayBilling;
    }

    public Single<Boolean> acknowledgeNonConsumable(Purchase purchase) {
        return Single.create(new SingleOnSubscribe<Boolean>() {
            private int attempt = 0;
            @Override
            public void subscribe(SingleEmitter<Boolean> emitter) throws Exception {
                // An already acknowledged purchase succeeds at once, with no billing call.
                if (purchase.isAcknowledged()) {
                    emitter.onSuccess(true);
                    return;
                }
                // Any state other than PURCHASED, such as pending, fails without contacting the
                // service.
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    emitter.onError(new AckowledgmentFailedException());
                    return;
                }

                final AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                AcknowledgePurchaseResponseListener responseListener = new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        // Once the subscriber has disposed, a late response neither emits nor
                        // triggers a retry.
                        if (emitter.isDisposed()) {
                            return;
                        }
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            emitter.onSuccess(true);
                        } else if (attempt == MAX_ATTEMPTS) {
                            emitter.onError(new AckowledgmentFailedException());
                        } else {
                            attempt++;
                            // Passing this reuses the same listener, so the retry's response runs
                            // through this same check and counter.
                            reactivePlayBilling.acknowledgePurchase(acknowledgePurchaseParams, this);
                        }
                    }
                };
                // The counter counts the first request too; without this line the service would be
                // called four times before the error.
                attempt++;
                reactivePlayBilling.acknowledgePurchase(acknowledgePurchaseParams, responseListener);
            }
        });
    }




    /**
     * Inner (non-static) class, so each instance is bound to an acknowledger; the message is fixed
     * and carries no response code.
     */
    public class AckowledgmentFailedException extends RuntimeException {

        @Override
        public String getMessage() {
            return "Google Acknowledgment failed";
        }
    }
}
