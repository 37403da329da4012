/*
 * Implements ConnectionHelper by forwarding each call to the Retrofit service from
 * RetrofitClientSingleton. Every request carries the same app id string as its first argument, and
 * the resulting Single is returned unchanged. No request is sent until a caller subscribes, and no
 * scheduler is applied here, so callers choose the threads.
 */
package com.welnebex.digitalpublishingguide.helpers.api;

import com.welnebex.digitalpublishingguide.helpers.retrofit.RetrofitClientSingleton;
import com.welnebex.digitalpublishingguide.model.issues.download_info.DownloadMagazine;
import com.welnebex.digitalpublishingguide.model.issues.shopissues.ShopIssuesInfo;
import com.welnebex.digitalpublishingguide.model.promocode.DownloadedPromocode;
import com.welnebex.digitalpublishingguide.model.purchases.PurchaseBody;
import com.welnebex.digitalpublishingguide.model.purchases.UserPurchases;
import com.welnebex.digitalpublishingguide.model.registration.ExistingUserValidation;
import com.welnebex.digitalpublishingguide.model.shop.StoreInfo;
import com.welnebex.digitalpublishingguide.model.subs.DownloadedStoreSubscriptions;

import io.reactivex.Single;

public class PressPadConnectionHelper implements ConnectionHelper {

    @Override
    public Single<StoreInfo> getStoreInfo() {
        return RetrofitClientSingleton.getServiceApp().getStoreInfo("YOUR_APP_ID");
    }

    @Override
    public Single<ShopIssuesInfo> getStoreIssues(String presspadID, String deviceID, int pageOffset) {
        // The paged request carries the app id and pageOffset. The two-argument overload below
        // calls the same endpoint without an offset.
        return RetrofitClientSingleton.getServiceApp().getStoreIssues("YOUR_APP_ID", pageOffset);
    }

    @Override
    public Single<ShopIssuesInfo> getStoreIssues(String presspadID, String deviceID) {
        return RetrofitClientSingleton.getServiceApp().getStoreIssues("YOUR_APP_ID");
    }

    @Override
    public Single<DownloadedStoreSubscriptions> getSubscriptions(String customerID, String deviceID) {
        return RetrofitClientSingleton.getServiceApp().getStoreSubscriptions("YOUR_APP_ID");
    }

    @Override
    public Single<UserPurchases> getUsersPurchases() {
        return RetrofitClientSingleton.getServiceApp().getCustomersPurchases("YOUR_APP_ID");
    }

    @Override
    public Single<ExistingUserValidation> checkExistingCustomer() {
        return RetrofitClientSingleton.getServiceApp().checkExistingCustomer("YOUR_APP_ID");
    }

    @Override
    public Single<UserPurchases> restorePurchases(PurchaseBody purchasesJSON) {
        // Restoring purchases goes through postPurchase, so a restore sends the same consume
        // request as a new purchase.
        return postPurchase(purchasesJSON);
    }

    @Override
    public Single<UserPurchases> postPurchase(PurchaseBody purchaseBody) {
        // The purchase body is sent as given and the server's list of user purchases comes back.
        return RetrofitClientSingleton.getServiceApp().consumePurchases("YOUR_APP_ID", purchaseBody);
    }

    @Override
    public Single<DownloadMagazine> downloadInfoAboutDemoMagazine(String issueID, String presspadID, String deviceID) {
        // The demo download uses the preview endpoint and the full download uses the full-info
        // endpoint. Both are keyed by issueID.
        return RetrofitClientSingleton.getServiceApp().downloadPreviewInfo("YOUR_APP_ID", issueID);
    }

    @Override
    public Single<DownloadMagazine> downloadInfoAboutFullMagazine(String issueID, String presspadID, String deviceID) {
        return RetrofitClientSingleton.getServiceApp().downloadFullMagazineInfo("YOUR_APP_ID", issueID);
    }

    @Override
    public Single<DownloadedPromocode> postPromocode(String presspadID, String deviceID, String code) {
        // The request carries the app id and the entered code.
        return RetrofitClientSingleton.getServiceApp().postPromocode("YOUR_APP_ID", code);
    }

}
