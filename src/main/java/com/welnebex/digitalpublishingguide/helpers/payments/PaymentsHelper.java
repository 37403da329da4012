/*
 * Drives Google Play in-app billing through ReactivePlayBilling and reports every result to a
 * PaymentsListener. The listener also supplies store product ids and says whether the device is a
 * Kindle; on a Kindle, the connect, price and restore entry points only call allowRotation. The
 * usual order is connectToBillingService, which connects, starts watching purchase updates and
 * gathers issue and subscription ids for the listener. Next comes getPrices to load SKU details,
 * then buyIssue, buySubscription or restoreUserPurchases. onPurchaseNext turns Google response
 * codes into listener callbacks. Every subscription sits in one CompositeDisposable, which
 * clearDisposables empties.
 */
package com.welnebex.digitalpublishingguide.helpers.payments;

import android.app.Activity;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.welnebex.digitalpublishingguide.R;
import com.welnebex.digitalpublishingguide.helpers.payments.google.ReactivePlayBilling;
import com.welnebex.digitalpublishingguide.helpers.payments.google.model.GoogleAlreadyPurchasedItems;
import com.welnebex.digitalpublishingguide.helpers.payments.google.model.GoogleConnectionResult;
import com.welnebex.digitalpublishingguide.helpers.payments.google.model.GoogleItemPurchaseResponse;
import com.welnebex.digitalpublishingguide.helpers.payments.google.model.GooglePurchaseResponse;
import com.welnebex.digitalpublishingguide.helpers.payments.google.model.GoogleQueriedItems;
import com.welnebex.digitalpublishingguide.helpers.payments.google.model.RestoreItems;

import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class is responsible for connecting and communicating with
 * the Google and Amazon billing dependencies.
 */

public class PaymentsHelper {

    private PaymentsListener paymentsListener;
    /**
     * Set by restoreUserPurchases and passed on with restore results; the Amazon purchase-updates
     * callback resets it to false after reporting.
     */
    private boolean isOnUserDemand;
    private ReactivePlayBilling reactivePlayBilling;
    /**
     * Tracks every subscription made by this class so clearDisposables can cancel them together.
     * It is created once and reused after each clear.
     */
    private CompositeDisposable compositeDisposableOnStop;
    /**
     * SKU of the last issue passed to buyIssue. While it is non-null, every purchase failure is
     * reported with the INAPP type; otherwise an empty string is sent.
     */
    private String issueToBuyId;

    public PaymentsHelper(PaymentsListener paymentsListener,
                          ReactivePlayBilling reactivePlayBilling) {
        this.paymentsListener = paymentsListener;
        this.reactivePlayBilling = reactivePlayBilling;
        compositeDisposableOnStop = new CompositeDisposable();
    }

    public void connectToBillingService(boolean shouldGetProductPrices,
                                        boolean isFromRestorePurchase) {
        // On a Kindle no billing connection is made here; only rotation is re-enabled.
        if (paymentsListener.isKindle()) {
            paymentsListener.allowRotation();
        } else {
            establishConnectionWithGoogle(true, isFromRestorePurchase);
        }
    }

    private void establishConnectionWithAmazon(boolean shouldGetProductPrices,
                                               boolean isFromRestorePurchase) {
        PurchasingListener purchasingListener = getPurchasingListener(isFromRestorePurchase);
        paymentsListener.registerAmazonPaymentsListener(purchasingListener);//Register purchasing listener
        if (shouldGetProductPrices) {
            PurchasingService.getUserData();
        } else {
            paymentsListener.allowRotation();
        }
    }

    private PurchasingListener getPurchasingListener(boolean isFromRestoringPurchases) {
        return new PurchasingListener() {
            @Override
            public void onUserDataResponse(UserDataResponse response) {
                onConnectionMade(isFromRestoringPurchases);
            }

            @Override
            public void onProductDataResponse(ProductDataResponse response) {
                if (response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL) {
                    paymentsListener.onRestoringProductPrices(true, response, isFromRestoringPurchases);
                } else {
                    paymentsListener.onRestoringProductPrices(false, isFromRestoringPurchases);
                }
            }

            @Override
            public void onPurchaseResponse(PurchaseResponse purchaseResponse) {

            }

            @Override
            public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
                switch (response.getRequestStatus()) {
                    case SUCCESSFUL:
                        paymentsListener.onRestoringUserPurchasesSuccess(isOnUserDemand, response.getReceipts());
                        isOnUserDemand = false;
                        break;
                    case FAILED:
                    case NOT_SUPPORTED:
                        paymentsListener.onProblemWithRestoringPurchases(R.string.problem_with_restore_contact_support);
                        break;
                }
            }
        };
    }

    private void establishConnectionWithGoogle(boolean shouldGetProductPrices,
                                               boolean isFromRestorePurchase) {
        // Connects on the io scheduler and handles results on the main thread. The subscription is
        // tracked so clearDisposables can cancel it.
        reactivePlayBilling.connect()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<GoogleConnectionResult>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposableOnStop.add(d);
                    }

                    @Override
                    public void onNext(GoogleConnectionResult googleConnectionResult) {
                        if (googleConnectionResult.isConnected()) {
                            if (shouldGetProductPrices) {
                                // Purchase updates are subscribed before prices are requested, so
                                // purchases made after connecting report through
                                // onPurchaseSuccessful.
                                observeGooglePurchasesUpdates();
                                onConnectionMade(isFromRestorePurchase);
                            } else {
                                // With shouldGetProductPrices false, as on the reconnect after a
                                // lost connection, only rotation is re-enabled. Neither purchase
                                // updates nor prices are requested again.
                                paymentsListener.allowRotation();
                            }
                        } else {
                            // Calling this observer's own onError sends a not-connected result
                            // through the same failure report as a connection error.
                            onError(new Throwable("google billing not connected"));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        paymentsListener.onPaymentFailure("obtaining store and connecting to billing service");
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void onConnectionMade(boolean isFromRestorePurchase) {
        getProductPrices(isFromRestorePurchase);
    }

    private void getProductPrices(boolean isFromRestorePurchase) {
        // zip waits for both id lists and fails if either one fails. The combined list holds issue
        // ids at index 0 and subscription ids at index 1.
        Single.zip(paymentsListener.getListOfStoreIssuesIds(),
                paymentsListener.getListOfStoreSubsIds(), (issuesList, subsList) -> {
                    List<List<String>> issuesAndSubsIdsToFindPrices = new ArrayList<>();
                    issuesAndSubsIdsToFindPrices.add(issuesList);
                    issuesAndSubsIdsToFindPrices.add(subsList);
                    return issuesAndSubsIdsToFindPrices;
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<List<List<String>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposableOnStop.add(d);
                    }

                    @Override
                    public void onSuccess(List<List<String>> issuesAndSubsProductIds) {
                        // Both id lists are handed to the listener along with the restore flag.
                        paymentsListener.getStoreSubscriptions(issuesAndSubsProductIds, isFromRestorePurchase);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any failure to load ids is reported with the restore-problem message,
                        // even when no restore was requested.
                        paymentsListener.onProblemWithRestoringPurchases(R.string.problem_with_restore_contact_support);
                    }
                });
    }

    public void getPrices(List<String> listOfStoreIssuesIds, List<String> listOfStoreSubsIds,
                          boolean isFromRestorePurchase) {
        // On a Kindle no price query is made; only rotation is re-enabled.
        if (paymentsListener.isKindle()) {
            paymentsListener.allowRotation();
        } else {
            restoreGoogleProductPrices(listOfStoreIssuesIds, listOfStoreSubsIds,
                    isFromRestorePurchase);
        }
    }

    private void restoreGoogleProductPrices(List<String> listOfStoreIssues, List<String> listOfStoreSubs, boolean isFromRestorePurchase) {
        // Raw Single types are used here, so the zip combiner below casts each result to
        // GoogleQueriedItems.
        Single singleIssuesPrices = reactivePlayBilling.queryInAppsForPurchase(listOfStoreIssues)
                .observeOn(Schedulers.io())
                .doOnSuccess(googleQueriedItems -> {
                    if (googleQueriedItems.isSuccess()) {
                        paymentsListener.saveListOfStoreIssuesPrices(googleQueriedItems);
                    }
                });

        Single singleSubsPrices = reactivePlayBilling.querySubsForPurchase(listOfStoreSubs)
                .observeOn(Schedulers.io())
                .doOnSuccess(googleQueriedItems -> {
                    if (googleQueriedItems.isSuccess()) {
                        paymentsListener.saveListOfStoreSubsPrices(googleQueriedItems);
                    }
                });

        // The result is true only when both queries report success. An error from either query
        // goes to onError instead.
        Single.zip(singleIssuesPrices, singleSubsPrices, (issuesPricesResponse, subsPricesResponse) -> {
            if (((GoogleQueriedItems) issuesPricesResponse).isSuccess()
                    && ((GoogleQueriedItems) subsPricesResponse).isSuccess()) {
                return true;
            }
            return false;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposableOnStop.add(d);
                    }

                    @Override
                    public void onSuccess(Boolean wasPricesIssuesSuccessful) {
                        // Only the combined flag is reported here, because the individual price
                        // lists were already saved.
                        paymentsListener.onRestoringProductPrices(wasPricesIssuesSuccessful, isFromRestorePurchase);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The throwable's message is used as the failure description and may be
                        // null.
                        paymentsListener.onPaymentFailure(e.getMessage());
                    }
                });
    }

    private void restoreAmazonProductPrices(List<List<String>> listOfStoreIssuesAndSubsIds) {
        Set<String> setOfStoreIssuesAndSubsIds = new HashSet<>();
        setOfStoreIssuesAndSubsIds.addAll(listOfStoreIssuesAndSubsIds.get(1));//adding store subs ids
        setOfStoreIssuesAndSubsIds.addAll(listOfStoreIssuesAndSubsIds.get(0));//adding issues ids
        PurchasingService.getProductData(setOfStoreIssuesAndSubsIds);
    }

    public void restoreUserPurchases(boolean isOnUserDemand) {
        // Stored before the Kindle check, so the field reflects the latest request on both paths.
        this.isOnUserDemand = isOnUserDemand;
        if (paymentsListener.isKindle()) {
            paymentsListener.allowRotation();
        } else {
            restoreGoogleUserPurchases(isOnUserDemand);
        }
    }

    private void restoreAmazonUserPurchases() {
        PurchasingService.getPurchaseUpdates(true);
    }

    private void restoreGoogleUserPurchases(boolean isOnUserDemand) {

        // Runs the owned in-app and owned subscription queries together and merges them into a
        // list of RestoreItems.
        Single.zip(reactivePlayBilling.queryForBoughtInApps(),
                reactivePlayBilling.queryForBoughtSubs(),
                (restoreInappsResponse, restoreSubsResponse) -> {
                    ArrayList<RestoreItems> restoreItems = new ArrayList<>();

                    // A group is added only when its response and purchase list are non-null and
                    // the list is non-empty. The result holds zero, one or two entries, in-app
                    // first. For example, two owned issues and no subscriptions give a single
                    // INAPP entry.
                    if (restoreInappsResponse != null &&
                            ((GoogleAlreadyPurchasedItems) restoreInappsResponse).getPurchaseList() != null &&
                            ((GoogleAlreadyPurchasedItems) restoreInappsResponse).getPurchaseList().size() > 0) {
                        RestoreItems restoreInapps = new RestoreItems(BillingClient.SkuType.INAPP, ((GoogleAlreadyPurchasedItems) restoreInappsResponse).getPurchaseList());
                        restoreItems.add(restoreInapps);
                    }

                    if (restoreSubsResponse != null &&
                            ((GoogleAlreadyPurchasedItems) restoreSubsResponse).getPurchaseList() != null &&
                            ((GoogleAlreadyPurchasedItems) restoreSubsResponse).getPurchaseList().size() > 0) {
                        RestoreItems restoreSubs = new RestoreItems(BillingClient.SkuType.SUBS, ((GoogleAlreadyPurchasedItems) restoreSubsResponse).getPurchaseList());
                        restoreItems.add(restoreSubs);
                    }

                    return restoreItems;
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new SingleObserver<ArrayList<RestoreItems>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposableOnStop.add(d);
                        // The start callback fires on subscription, before either query returns.
                        paymentsListener.onRestoringUserPurchasesStart();
                    }

                    @Override
                    public void onSuccess(ArrayList<RestoreItems> googleAlreadyPurchasedItems) {
                        // An empty list is still delivered as a successful restore.
                        paymentsListener.onRestoringUserPurchasesSuccess(googleAlreadyPurchasedItems,
                                isOnUserDemand);
                    }

                    @Override
                    public void onError(Throwable e) {
                        paymentsListener.onProblemWithRestoringPurchases(R.string.problem_with_restore_contact_support);
                    }
                });
    }

    private void observeGooglePurchasesUpdates() {
        reactivePlayBilling.observePurchaseUpdates()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<GooglePurchaseResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposableOnStop.add(d);
                    }

                    @Override
                    public void onNext(GooglePurchaseResponse googlePurchaseResponse) {
                        // A purchase is reported only for code 0 with purchase state 1. Code 0
                        // with any other state is dropped, and nonzero codes go to onPurchaseNext.
                        if (googlePurchaseResponse.getResponseCode() == 0) {//OK
                            if (googlePurchaseResponse.getPurchasePayload().getPurchaseState() == 1) {//PURCHASED
                                paymentsListener.onPurchaseSuccessful(googlePurchaseResponse.getPurchasePayload());
                            }
                        } else {
                            onPurchaseNext(googlePurchaseResponse.getResponseCode());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A stream error is mapped to code 6 and handled like that response code.
                        onPurchaseNext(6);//ERROR
                    }

                    @Override
                    public void onComplete() {
                        Log.e("purchases updates: ", "completed");
                    }
                });
    }

    public void buySubscription(SkuDetails subDetails, Activity activity,
                                boolean isChangingChain, String oldSubString) {
        // A null SkuDetails reports a failure without starting a flow. When isChangingChain is
        // true, only rotation is re-enabled and no purchase starts.
        if (subDetails == null) {
            onInvalidItemsSkuDetails();
        } else if (isChangingChain) {
            paymentsListener.allowRotation();
        } else {
            buyItem(reactivePlayBilling.purchaseSub(subDetails, activity));
        }
    }

    public void buyIssue(SkuDetails skuDetails, Activity activity) {
        if (skuDetails == null) {
            onInvalidItemsSkuDetails();
        } else {
            // Remembered so that failure callbacks report the INAPP type.
            issueToBuyId = skuDetails.getSku();
            buyItem(reactivePlayBilling.purchaseInApp(skuDetails, activity));
        }
    }

    private void onInvalidItemsSkuDetails() {
        paymentsListener.onPaymentFailure("Cannot find SkuDetail. Try again later.");
    }

    /**
     * This handles only the immediate result of launching the purchase flow. Code 0 has no case in
     * onPurchaseNext, so a successful purchase is reported later through the purchase-updates
     * stream.
     */
    private void buyItem(Single<GoogleItemPurchaseResponse> purchaseResposeSingle) {
        purchaseResposeSingle.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new SingleObserver<GoogleItemPurchaseResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposableOnStop.add(d);
                    }

                    @Override
                    public void onSuccess(GoogleItemPurchaseResponse purchaseResponse) {
                        onPurchaseNext(purchaseResponse.getResponseCode());
                    }

                    @Override
                    public void onError(Throwable e) {
                        onPurchaseNext(6);//ERROR
                    }
                });
    }

    /**
     * Codes with no case here, including 0, produce no callback.
     */
    private void onPurchaseNext(int responseCode) {
        switch (responseCode) {
            case -3://SERVICE_TIMEOUT
            case 2://SERVICE_UNAVAILABLE
            case 3://BILLING_UNAVAILABLE
            case 6://ERROR
                billingServiceNotAvailable(R.string.billing_not_available_toast);
                break;

            case 5://DEVELOPER_ERROR
            case -2://FEATURE_NOT_SUPPORTED
                // After logging, these codes continue into the already-owned handling below, so
                // the listener receives the already-owned outcome.
                Log.e("PaymentsHelper", "Development error");
                //intentional fall-through
            case 7://ITEM_ALREADY_OWNED
                itemAlreadyOwn();
                break;

            case 1://USER_CANCELED
                userCanceledPurchase();
                break;

            case -1://SERVICE_DISCONNECTED
                // Reports the lost connection, then reconnects without requesting prices, which
                // only re-enables rotation once connected.
                billingServiceNotAvailable(R.string.connection_with_billing_lost);
                establishConnectionWithGoogle(false, true);
                break;

            case 4://ITEM_UNAVAILABLE
                itemUnavailable();
                break;
        }
    }

    public void itemUnavailable() {
        // Each failure helper passes INAPP once an issue purchase has been started, or an empty
        // string otherwise, together with a string resource id for the message.
        paymentsListener.onPurchaseVerificationFailure((issueToBuyId != null) ? BillingClient.SkuType.INAPP : "", R.string.item_unavailable);
    }

    public void itemAlreadyOwn() {
        // A message id of 0 is passed first, then the listener is told the item is already owned.
        paymentsListener.onPurchaseVerificationFailure((issueToBuyId != null) ? BillingClient.SkuType.INAPP : "", 0);
        paymentsListener.onItemAlreadyOwn();
    }

    public void billingServiceNotAvailable(int errorMsgInt) {
        paymentsListener.onPurchaseVerificationFailure((issueToBuyId != null) ? BillingClient.SkuType.INAPP : "", errorMsgInt);
    }


    public void userCanceledPurchase() {
        paymentsListener.onPurchaseVerificationFailure((issueToBuyId != null) ? BillingClient.SkuType.INAPP : "", R.string.canceled_transaction);
    }

    public void onBillingServiceDisconnected() {
    }

    public void observePurchasesUpdates() {
        // Subscribes to purchase updates on non-Kindle devices. Each call adds a separate
        // subscription to the composite.
        if (!paymentsListener.isKindle()) {
            observeGooglePurchasesUpdates();
        }
    }

    public void clearDisposables() {
        // clear disposes all tracked subscriptions but, unlike dispose, leaves the composite
        // usable for later subscriptions.
        compositeDisposableOnStop.clear();
    }

    public void endConnection() {
        if (!paymentsListener.isKindle()) {
            // Closes the Google billing connection. Tracked subscriptions are cancelled separately
            // by clearDisposables.
            reactivePlayBilling.endConnection();
        }
    }
}
