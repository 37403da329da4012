/*
 * Declares the app's data-access contract. Customer, device, platform and push-token state is read
 * and written synchronously, while store, purchase, issue, SKU, download and promocode data come
 * as RxJava Single, Maybe or Completable streams that callers subscribe to. UserRegistrationHelper
 * uses the customer, device, platform and push-token groups. RepositoryContainer, built from a
 * Room DAO, a PressPad connection helper and SharedPreferencesHelper, is assigned to this type.
 */
package com.welnebex.digitalpublishingguide.helpers.repository;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.Receipt;
import com.android.billingclient.api.SkuDetails;
import com.welnebex.digitalpublishingguide.download.DownloadingObject;
import com.welnebex.digitalpublishingguide.helpers.payments.google.model.GoogleQueriedItems;
import com.welnebex.digitalpublishingguide.helpers.payments.google.model.RestoreItems;
import com.welnebex.digitalpublishingguide.model.addons.MagazineStatus;
import com.welnebex.digitalpublishingguide.model.enums.FilterOptions;
import com.welnebex.digitalpublishingguide.model.enums.SortingOptions;
import com.welnebex.digitalpublishingguide.model.issues.download_info.DownloadMagazine;
import com.welnebex.digitalpublishingguide.model.issues.shopissues.ShopIssue;
import com.welnebex.digitalpublishingguide.model.issues.shopissues.ShopIssuesInfo;
import com.welnebex.digitalpublishingguide.model.promocode.DownloadedPromocode;
import com.welnebex.digitalpublishingguide.model.promocode.Promocode;
import com.welnebex.digitalpublishingguide.model.purchases.IssuePurchase;
import com.welnebex.digitalpublishingguide.model.purchases.SubscriptionPurchase;
import com.welnebex.digitalpublishingguide.model.purchases.UserPurchases;
import com.welnebex.digitalpublishingguide.model.registration.ExistingUserValidation;
import com.welnebex.digitalpublishingguide.model.registration.UserRegistered;
import com.welnebex.digitalpublishingguide.model.shop.StoreInfo;
import com.welnebex.digitalpublishingguide.model.subs.StoreSubscription;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

public interface RepositoryInterface {

    //-----------------CUSTOMER-----------------
    boolean containsPreference(String key);

    /**
     * registerOrCheckUser treats true as having no customer yet and registers one before making
     * any validation check.
     */
    boolean isCustomerInitial();

    /**
     * False while a customer exists sends UserRegistrationHelper to checkExistingUser;
     * setCustomerValidated is called after a registration or a successful check.
     */
    boolean isCustomerValidated();

    boolean isItFirstLaunch();

    /**
     * Sent as the customer id when migrating a customer that the existing-user check rejected.
     */
    String getCustomerId();

    boolean isItNewUser();

    Single<List<MagazineStatus>> getCurrentStatuses();

    /**
     * UserRegistrationHelper reads an HTTP 403 error from this Single as a reason to migrate, and
     * any other error as a failure.
     */
    Single<ExistingUserValidation> checkExistingUser();

    /**
     * UserRegistrationHelper calls this with the registration response right after
     * setCustomerValidated.
     */
    void saveUser(UserRegistered userRegistered);

    void saveUser(String customerId);

    void setCustomerValidated();

    void completeFirstLaunch();

    void completeRegistrationOnSuccess();

    //-----------------DEVICE-----------------
    boolean isDeviceIdInitial();

    /**
     * Receives the SHA-1 of ANDROID_ID; UserRegistrationHelper calls it only while
     * isDeviceIdInitial is true.
     */
    void saveNewDeviceId(String id);

    /**
     * The same value is sent to the registration and migration endpoints.
     */
    String getDeviceId();

    //-----------------PLATFORM-----------------
    boolean isPlatformTypeInitial();

    /**
     * UserRegistrationHelper passes true for an installer whose name starts with "com.amazon" or
     * for Amazon Kindle hardware, and calls this only while isPlatformTypeInitial is true.
     */
    void setPlatformType(boolean isKindle);

    /**
     * Sent as a string, together with the device id, to the registration endpoints.
     */
    String getPlatformType();

    /**
     * True makes UserRegistrationHelper get its push token from Amazon Device Messaging instead of
     * Google Play services.
     */
    boolean isKindle();

    //-----------------PUSH TOKEN-----------------
    boolean isPushTokenInitial();

    /**
     * UserRegistrationHelper calls this only after the server accepted the token.
     */
    void savePushToken(String pToken);

    /**
     * False makes UserRegistrationHelper send the token to the server; true skips the send and
     * reports success.
     */
    boolean isPushTokenTheSame(String pToken);

    //-----------------PAGE NUMBERS-----------------
    void setPageNumberOfCurrentIssue(String id, int pageNumber);

    /**
     * Keyed by the issue id plus "pdf", matching setPageNumberOfCurrentIssue.
     */
    int getPageNumberOfCurrentIssue(String id);

    //-----------------STORE-----------------
    void saveStore(StoreInfo storeInfo);

    Single<StoreInfo> getStoreFromDatabaseSingle();

    Single<StoreInfo> getStoreFromInternet();

    //-----------------PURCHASES-----------------
    Single<UserPurchases> getUsersPurchases();

    void saveUserPurchases(UserPurchases userPurchases);

    Single<List<SubscriptionPurchase>> getUserSubscriptionsSortedDescByExpirationDate();

    /**
     * Returns a Maybe, so the stream may complete with no IssuePurchase at all.
     */
    Maybe<IssuePurchase> isMagazineBought(String magazineFileName);

    Single<UserPurchases> getUsersPurchasesFromDatabaseSingle();

    Single<List<IssuePurchase>> getUserBoughtIssues();

    //-----------------SUBSCRIPTIONS-----------------
    Single<List<StoreSubscription>> getStoreSubsFromDatabaseSingle();

    Single<List<StoreSubscription>> getSubscriptionsFromInternet();

    void saveStoreSubs(List<StoreSubscription> subs);

    //-----------------ISSUES-----------------
    Single<List<String>> getListOfStoreIssuesIds();

    /**
     * Returns a Completable, so callers learn only whether the save finished, not what was stored.
     */
    Completable saveStoreIssues(ShopIssuesInfo shopIssuesInfo, List<ShopIssue> issues);

    Single<ShopIssuesInfo> getStoreIssuesFromInternet(int page);

    Single<List<ShopIssue>> getStoreIssuesFromDatabaseSingle();

    Single<ShopIssuesInfo> getDownloadedShopIssues();

    Single<ShopIssue> getIssue(String issueId);

    //-----------------GOOGLE PLAY SKUS  -----------------
    void saveListOfStoreSubsPrices(GoogleQueriedItems googleQueriedItems);

    void saveListOfStoreIssuesPrices(GoogleQueriedItems googleQueriedItems);

    Single<String> getIssueProductId(String fileName);

    Single<List<String>> getListOfStoreSubsIds();

    /**
     * Returns the SkuDetails directly instead of as a stream, so the lookup runs on the caller's
     * thread.
     */
    SkuDetails getIssueSkuDetailsByProductId(String productId);

    SkuDetails getSubsSkuDetailsByProductId(String productId);

    Single<UserPurchases> postNewPurchase(String purchaseToken, String productIssueId);

    Single<UserPurchases> postGoogleUsersRestoredPurchases(List<RestoreItems> restoreItems);

    Single<UserPurchases> postAmazonUsersRestoredPurchases(ArrayList<Receipt> receipts);

    Completable saveListOfStoreProductsFromAmazon(ProductDataResponse productDataResponse);

    //download methods
    Single<DownloadMagazine> downloadInfoAboutDemoMagazine(String magazineId);

    Single<DownloadMagazine> downloadInfoAboutFullMagazine(String magazineId);

    Completable updateBuyMagazineStatus(String magazineFileName, MagazineStatus magazineStatus, String productId);

    Completable saveDownloadingObject(long downloadId, String magazineId);

    Completable updateDownloadMagazineStatus(String magazineId, int status, boolean isFullTypeDownload, long downloadId, String pathFile, String name, String downloadFolder);

    Completable updateMagazineStatusAfterFailedDownload(MagazineStatus magazineStatus);

    /**
     * Returns void, so it runs synchronously; updateMagazineStatusAfterSuccessfulDownloadSingle
     * takes the same arguments and returns a Completable instead.
     */
    void updateMagazineStatusAfterSuccessfulDownload(String pathFile, MagazineStatus magazineStatus);

    Completable updateMagazineStatusWithProgress(long downloadId, int progress);

    void updateDownloadedObjectProgress(String magazineId, int progress);

    Completable updateMagazineStatusAfterSuccessfulDownloadSingle(String pathFile, MagazineStatus magazineStatus);

    Completable updateCurrentStatus(String magazineFileName, String currentStatus, int progress);

    Single<MagazineStatus> getIssuesMagazineStatusByDownloadId(long downloadId);

    Single<MagazineStatus> getIssuesMagazineStatusByDownloadIdSingle(long downloadId);

    Single<List<DownloadingObject>> getDownloadedObjects();

    /**
     * Unlike most download methods, this returns its result directly, so it runs on the caller's
     * thread.
     */
    DownloadingObject getDownloadObject(String magazineId);

    Completable deleteDownloadedObject(String magazineId);

    Completable deleteFileFromDatabase(String magazineId);

    Completable deletePreviewFileFromDatabase(String magazineId);

    /**
     * Returns a Maybe, so an unknown status id can complete with no value.
     */
    Maybe<MagazineStatus> getMagazineStatusById(String statusId);

    void savePromocodedItem(Promocode promocode);

    //-----------------Promocode  -----------------
    Single<DownloadedPromocode> postPromocode(String promocode);

    /**
     * Both the filter and the sort option are applied to the issues in one call.
     */
    Single<List<ShopIssue>> getFilteredAndSortedData(FilterOptions filterOption, SortingOptions sortingOption);

}
