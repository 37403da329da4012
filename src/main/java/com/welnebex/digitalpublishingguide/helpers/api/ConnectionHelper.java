/*
 * Declares the repository's backend calls, each returned as an RxJava Single that emits one parsed
 * response or an error. Store data, issues, subscriptions, download info and promo codes take the
 * customer and device ids as parameters. The purchase, restore and customer-check calls take no id
 * parameters.
 */
package com.welnebex.digitalpublishingguide.helpers.api;

import com.welnebex.digitalpublishingguide.model.issues.download_info.DownloadMagazine;
import com.welnebex.digitalpublishingguide.model.issues.shopissues.ShopIssuesInfo;
import com.welnebex.digitalpublishingguide.model.promocode.DownloadedPromocode;
import com.welnebex.digitalpublishingguide.model.purchases.PurchaseBody;
import com.welnebex.digitalpublishingguide.model.purchases.UserPurchases;
import com.welnebex.digitalpublishingguide.model.registration.ExistingUserValidation;
import com.welnebex.digitalpublishingguide.model.shop.StoreInfo;
import com.welnebex.digitalpublishingguide.model.subs.DownloadedStoreSubscriptions;

import io.reactivex.Single;

/**
 * The backend calls the repository makes.
 */
public interface ConnectionHelper {

    Single<StoreInfo> getStoreInfo();

    /**
     * Overload that carries a page offset. The one below takes none.
     */
    Single<ShopIssuesInfo> getStoreIssues(String customerId, String deviceId, int offset);

    Single<ShopIssuesInfo> getStoreIssues(String customerId, String deviceId);

    Single<DownloadedStoreSubscriptions> getSubscriptions(String customerId, String deviceId);

    Single<UserPurchases> getUsersPurchases();

    Single<ExistingUserValidation> checkExistingCustomer();

    Single<UserPurchases> restorePurchases(PurchaseBody purchaseBody);

    Single<UserPurchases> postPurchase(PurchaseBody purchaseBody);

    /**
     * Demo and full download info take the same arguments and differ only in which variant of the
     * issue they ask about.
     */
    Single<DownloadMagazine> downloadInfoAboutDemoMagazine(String issueId, String customerId, String deviceId);

    Single<DownloadMagazine> downloadInfoAboutFullMagazine(String issueId, String customerId, String deviceId);

    Single<DownloadedPromocode> postPromocode(String customerId, String deviceId, String code);
}
