/*
 * Callbacks and data hooks for a payments flow that serves two stores: Amazon in-app purchasing
 * types (Receipt, ProductDataResponse, PurchasingListener) and Play Billing types (Purchase,
 * GoogleQueriedItems) appear side by side. Restore and price results are reported through separate
 * overloads that share a name but differ in parameters, so callers choose the variant by the
 * arguments they hold.
 */
package com.welnebex.digitalpublishingguide.helpers.payments;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.Receipt;
import com.android.billingclient.api.Purchase;
import com.welnebex.digitalpublishingguide.helpers.payments.google.model.GoogleQueriedItems;
import com.welnebex.digitalpublishingguide.helpers.payments.google.model.RestoreItems;
import com.welnebex.digitalpublishingguide.model.purchases.IssuePurchase;
import com.welnebex.digitalpublishingguide.model.purchases.SubscriptionPurchase;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

public interface PaymentsListener {
    /**
     * Overload that takes Amazon receipts; the other overload takes RestoreItems plus a
     * connectivity flag.
     */
    void onRestoringUserPurchasesSuccess(boolean restoringIssues, List<Receipt> mPurchaseReceipts);
    void onRestoringUserPurchasesStart();
    void onRestoringUserPurchasesSuccess(ArrayList<RestoreItems> restoreItems, boolean noInternet);
    void onPaymentFailure(String message);
    void onProblemWithRestoringPurchases(int i);
    void onPurchaseVerificationFailure(String message, int statusCode);
    void setCustomerIssuesRelated(List<IssuePurchase> issuePurchases);
    void setCustomerSubsRelated(List<SubscriptionPurchase> subscriptionPurchases);
    void onRestoringProductPrices(boolean successful, boolean restoringIssues);
    /**
     * Overload that also carries the Amazon product data response along with an end flag.
     */
    void onRestoringProductPrices(boolean end, ProductDataResponse response, boolean restoringIssues);
    void allowRotation();
    void registerAmazonPaymentsListener(PurchasingListener purchasingListener);
    void getStoreSubscriptions(List<List<String>> listOfSubGroups, boolean restoringIssues);
    /**
     * Store ids come back as a Single, so callers must subscribe before they can query prices.
     */
    Single<List<String>> getListOfStoreIssuesIds();
    Single<List<String>> getListOfStoreSubsIds();
    void saveListOfStoreIssuesPrices(GoogleQueriedItems itemsIdsList);
    void saveListOfStoreSubsPrices(GoogleQueriedItems idsList);
    boolean isKindle();
    void onPurchaseSuccessful(Purchase purchase);

    void onItemAlreadyOwn();
}
