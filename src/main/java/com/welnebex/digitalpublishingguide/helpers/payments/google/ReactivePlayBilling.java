package com.welnebex.digitalpublishingguide.helpers.payments.google;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.welnebex.digitalpublishingguide.helpers.payments.google.model.GoogleAlreadyPurchasedItems;
import com.welnebex.digitalpublishingguide.helpers.payments.google.model.GoogleConnectionResult;
import com.welnebex.digitalpublishingguide.helpers.payments.google.model.GoogleItemPurchaseResponse;
import com.welnebex.digitalpublishingguide.helpers.payments.google.model.GooglePurchaseResponse;
import com.welnebex.digitalpublishingguide.helpers.payments.google.model.GoogleQueriedItems;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.subjects.PublishSubject;

import java.util.List;

/**
 * Wrapper around billing and observer methods .
 */
public class ReactivePlayBilling implements PurchasesUpdatedListener {

    private BillingClient billingClient;
    private PublishSubject<GooglePurchaseResponse> publishSubject;

    /**
     * Every purchase update from the library is routed to onPurchasesUpdated, because this object
     * is set as the listener.
     */
    public ReactivePlayBilling(Context context) {
        // Pending purchases are enabled, so updates may carry purchases that are not yet
        // PURCHASED. PlayPurchaseAcknowledger rejects those.
        billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        publishSubject = PublishSubject.create();
    }

    /**
     * End connection to billing lib.
     */
    public void endConnection() {
        if (billingClient != null)
            billingClient.endConnection();
    }

    /**
     * Implement PurchasesUpdatedListener to listen for purchases updates.
     *
     * @param result
     * @param purchases
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        Log.e("billing response", result.getDebugMessage() + " " + result.getResponseCode());
        // On OK, only the first purchase in the list is forwarded. Any others in the same update
        // are not emitted.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            publishSubject.onNext(new GooglePurchaseResponse(result.getResponseCode(), purchases.get(0)));
        } else
            publishSubject.onNext(new GooglePurchaseResponse(result.getResponseCode()));
    }

    /**
     * We use publishSubject to notify observers of purchase updates
     *
     * @return Observable<GooglePurchaseResponse>
     */
    public Observable<GooglePurchaseResponse> observePurchaseUpdates() {
        // A PublishSubject replays nothing. Subscribe before launching a billing flow, or the
        // update is missed.
        return publishSubject;
    }

    /**
     * Start a connection to billing lib.
     *
     * @return Observable<GoogleConnectionResult>
     */
    public Observable<GoogleConnectionResult> connect() {
        // Each subscription starts a new connection. It emits once on setup and again on every
        // disconnect, and the stream never completes.
        return Observable.create(emitter -> {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    emitter.onNext(new GoogleConnectionResult(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK));
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Triggered if the connection is lost; reported as not connected.
                    emitter.onNext(new GoogleConnectionResult(false));
                }
            });
        });
    }

    /**
     * Gets info about inapp products we can purchase.
     *
     * @param idsList
     * @return Single<GoogleQueriedItems>
     */
    public Single<GoogleQueriedItems> queryInAppsForPurchase(List<String> idsList) {
        return queryItemsForPurchase(idsList, BillingClient.SkuType.INAPP);
    }

    /**
     * Gets info about subscriptions we can purchase.
     *
     * @param idsList
     * @return Single<GoogleQueriedItems>
     */
    public Single<GoogleQueriedItems> querySubsForPurchase(List<String> idsList) {
        return queryItemsForPurchase(idsList, BillingClient.SkuType.SUBS);
    }

    /**
     * To query SKU details both for in-apps and subs.
     *
     * @param idsList
     * @param skuType
     * @return Single<GoogleQueriedItems>
     */
    private Single<GoogleQueriedItems> queryItemsForPurchase(List<String> idsList, final String skuType) {
        // This Single never errors. A failed query still succeeds with isSuccess false and null
        // items, so callers must check the flag.
        return Single.create(emitter -> {
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(idsList);
            params.setType(skuType);
            // Each subscription runs a new query. Nothing is cached here.
            billingClient.querySkuDetailsAsync(params.build(),
                    (billingResult, skuDetailsList) -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                            emitter.onSuccess(new GoogleQueriedItems(true, skuDetailsList));
                        else
                            emitter.onSuccess(new GoogleQueriedItems(false));
                    });
        });
    }

    /**
     * Get in-app items that is already purchased.
     *
     * @return Single<GoogleAlreadyPurchasedItems>
     */
    public Single<GoogleAlreadyPurchasedItems> queryForBoughtInApps() {
        return queryForBoughtItems(BillingClient.SkuType.INAPP);
    }

    /**
     * Get subscription items that is already active.
     *
     * @return Single<GoogleAlreadyPurchasedItems>
     */
    public Single<GoogleAlreadyPurchasedItems> queryForBoughtSubs() {
        return queryForBoughtItems(BillingClient.SkuType.SUBS);
    }

    /**
     * To get already active subscriptions and item that is already purchased.
     *
     * @param skuType
     * @return Single<GoogleAlreadyPurchasedItems>
     */
    private Single<GoogleAlreadyPurchasedItems> queryForBoughtItems(final String skuType) {
        return Single.create(emitter -> {
            // A synchronous call, so the work runs on whatever thread subscribes.
            Purchase.PurchasesResult itemsResult = billingClient.queryPurchases(skuType);
            // As with SKU queries, failure is reported through the flag, not onError, and the list
            // stays null.
            if (itemsResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                emitter.onSuccess(new GoogleAlreadyPurchasedItems(itemsResult.getPurchasesList(), true));
            } else {
                emitter.onSuccess(new GoogleAlreadyPurchasedItems(false));
            }
        });
    }

    /**
     * Purchase an in app item. Upon completion it returns
     * purchase response in onPurchaseUpdate callBack defined in PurchasesUpdatedListener
     * and to which we added an observer.
     *
     * @param subDetails
     * @return Single<GoogleItemPurchaseResponse>
     */
    public Single<GoogleItemPurchaseResponse> purchaseInApp(SkuDetails subDetails, Activity activity) {
        return purchaseItem(subDetails, activity);
    }

    /**
     * Purchase an subscription item. Upon completion onPurchaseUpdate callBack defined in PurchasesUpdatedListener
     * and to which we added an observer gets called with response.
     *
     * @param subDetails
     * @return Single<GoogleItemPurchaseResponse>
     */
    public Single<GoogleItemPurchaseResponse> purchaseSub(SkuDetails subDetails, Activity activity) {
        return purchaseItem(subDetails, activity);
    }

    /**
     * to purchase an item.
     *
     * @param itemSkuDetails
     * @param activity
     * @return Single<GoogleItemPurchaseResponse>
     */
    private Single<GoogleItemPurchaseResponse> purchaseItem(SkuDetails itemSkuDetails, Activity activity) {
        // The Single reports only whether the flow launched. The purchase outcome arrives later
        // through onPurchasesUpdated and observePurchaseUpdates.
        return Single.create(emitter -> {
            BillingFlowParams startPurParam = BillingFlowParams.newBuilder()
                    .setSkuDetails(itemSkuDetails)
                    .build();
            BillingResult result = billingClient.launchBillingFlow(activity, startPurParam);
            emitter.onSuccess(new GoogleItemPurchaseResponse(result.getResponseCode()));
        });
    }

    /**
     * To acknowledge a purchase.
     *
     * @param acknowledgePurchaseParams
     * @param acknowledgePurchaseResponseListener
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams acknowledgePurchaseParams, AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener) {
        // The result arrives asynchronously on the listener. No retry is made here.
        // PlayPurchaseAcknowledger counts attempts and calls this again.
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
    }
}
