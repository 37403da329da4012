/*
 * Wraps the network calls of ConnectionHelper, passing customer and device ids read from
 * RepositoryContainer, and for store info, shop issues, subscriptions and user purchases falls
 * back to data kept locally when the network Single fails. Purchase reports go the other way: each
 * receipt's JSON is parsed into a SinglePurchaseBody with the shared Gson, optionally tagged with
 * a type, and the list is serialised back to JSON inside a PurchaseBody. The ids are read when a
 * method builds its Single, not when it is subscribed.
 */
package com.welnebex.digitalpublishingguide.helpers.repository;

import com.amazon.device.iap.model.Receipt;
import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;
import com.welnebex.digitalpublishingguide.helpers.api.ConnectionHelper;
import com.welnebex.digitalpublishingguide.helpers.payments.google.model.RestoreItems;
import com.welnebex.digitalpublishingguide.model.issues.download_info.DownloadMagazine;
import com.welnebex.digitalpublishingguide.model.issues.shopissues.ShopIssuesInfo;
import com.welnebex.digitalpublishingguide.model.promocode.DownloadedPromocode;
import com.welnebex.digitalpublishingguide.model.purchases.PurchaseBody;
import com.welnebex.digitalpublishingguide.model.purchases.SinglePurchaseBody;
import com.welnebex.digitalpublishingguide.model.purchases.UserPurchases;
import com.welnebex.digitalpublishingguide.model.registration.ExistingUserValidation;
import com.welnebex.digitalpublishingguide.model.shop.StoreInfo;
import com.welnebex.digitalpublishingguide.model.subs.StoreSubscription;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

public class RepositoryInternet {

    private RepositoryContainer repositoryContainer;
    private ConnectionHelper connectionHelper;
    /**
     * Created once in the constructor and used both to parse receipts and to serialise purchase
     * lists.
     */
    private Gson gson;

    protected RepositoryInternet(ConnectionHelper connectionHelper, RepositoryContainer repositoryContainer) {
        this.connectionHelper = connectionHelper;
        this.repositoryContainer = repositoryContainer;
        createGson();
    }

    private void createGson() {
        gson = new Gson();
    }

    private String getDeviceId() {
        return repositoryContainer.getDeviceId();
    }

    private String getCustomerId() {
        return repositoryContainer.getCustomerId();
    }

    protected Single<StoreInfo> getStore() {
        // cache() replays the first result to every subscriber of this returned Single;
        // onErrorResumeNext sits after it, so a cached error triggers the database fallback for
        // each subscriber.
        return connectionHelper.getStoreInfo()
                .cache()
                .onErrorResumeNext(throwable -> repositoryContainer.getStoreFromDatabaseSingle());
    }

    protected Single<DownloadedPromocode> postPromocode(final String promocode) {
        // No fallback here, so network errors reach the caller.
        return connectionHelper.postPromocode(getCustomerId(), getDeviceId(), promocode);
    }

    /**
     * On failure the shop issues come from the downloaded copy, so page has no effect on the
     * fallback.
     */
    protected Single<ShopIssuesInfo> getStoreIssues(final int page) {
        return connectionHelper.getStoreIssues(getCustomerId(), getDeviceId(), page)
                .cache()
                .onErrorResumeNext(throwable -> repositoryContainer.getDownloadedShopIssues());
    }

    protected Single<List<StoreSubscription>> getSubscriptions(){
        // Besides network errors, an exception thrown inside the map step also switches to the
        // database list.
        return connectionHelper.getSubscriptions(getCustomerId(), getDeviceId())
                .cache()
                .map(downloadedStoreSubscription -> repositoryContainer.isKindle() ? downloadedStoreSubscription.getAmazonAppStore() : downloadedStoreSubscription.getGoogleSubs())
                .onErrorResumeNext(throwable -> repositoryContainer.getStoreSubsFromDatabaseSingle());
    }

    protected Single<UserPurchases> getUsersPurchases(){
        return connectionHelper.getUsersPurchases()
               .onErrorResumeNext(throwable -> {
                   UserPurchases purchases = repositoryContainer.getUserPurchasesFromDatabase();
                   if (purchases != null)
                       return Single.just(purchases);
                   else
                       return Single.just(new UserPurchases());
               });

    }

    protected Single<DownloadMagazine> downloadInfoAboutFullMagazine(String magId) {
        return connectionHelper.downloadInfoAboutFullMagazine(magId, getCustomerId(), getDeviceId());
    }

    protected Single<DownloadMagazine> downloadInfoAboutDemoMagazine(String magId) {
        return connectionHelper.downloadInfoAboutDemoMagazine(magId, getCustomerId(), getDeviceId());
    }

    protected Single<UserPurchases> postNewPurchase(String response, String purchaseType) {
        // One purchase is wrapped in a one-element list so it is sent in the same JSON array form
        // as the restore calls.
        SinglePurchaseBody singlePurchase = getJsonObject(response, purchaseType);

        List<SinglePurchaseBody> list = new ArrayList<>();
        list.add(singlePurchase);

        return connectionHelper.postPurchase(new PurchaseBody(gson.toJson(list)));
    }

    protected Single<UserPurchases> postGoogleUsersRestoredPurchases(List<RestoreItems> listItems) {
        return restoreGooglePurchases(listItems);
    }

    public Single<UserPurchases> postAmazonUsersRestoredPurchases(ArrayList<Receipt> listItems) {
        return restoreAmazonPurchases(listItems);
    }

    private Single<UserPurchases> restoreAmazonPurchases(ArrayList<Receipt> purchasesList) {
        // Amazon receipts use the one-argument parser, so no type is set on them, unlike the
        // Google path.
        ArrayList<SinglePurchaseBody> purchaseBodyArrayList = new ArrayList<>();

        for (Receipt receipt : purchasesList) {
            String jsonReceipt = receipt.toJSON().toString();
            purchaseBodyArrayList.add(getJsonObject(jsonReceipt));
        }
        return connectionHelper.restorePurchases(new PurchaseBody(gson.toJson(purchaseBodyArrayList)));
    }

    public Single<UserPurchases> restoreGooglePurchases(List<RestoreItems> items) {
        ArrayList<SinglePurchaseBody> purchaseBodyArrayList = new ArrayList<>();

        // Flattens the groups; every purchase in a group gets that group's type. Groups of 2 and 3
        // purchases give 5 bodies, and an empty list sends "[]".
        for (RestoreItems restoreItem : items) {
            String type = restoreItem.getType();
            List<Purchase> restoredList = restoreItem.getPurchasesList();
            for (Purchase purchase : restoredList) {
                String jsonReceipt = purchase.getOriginalJson();
                purchaseBodyArrayList.add(getJsonObject(jsonReceipt, type));
            }
        }
        return connectionHelper.restorePurchases(new PurchaseBody(gson.toJson(purchaseBodyArrayList)));
    }

    private SinglePurchaseBody getJsonObject(String purchase, String type) {
        // Parses first, then setType overwrites any type the receipt JSON carried.
        SinglePurchaseBody singlePurchaseBody = getJsonObject(purchase);
        singlePurchaseBody.setType(type);

        return singlePurchaseBody;
    }

    private SinglePurchaseBody getJsonObject(String purchase) {
        return gson.fromJson(purchase, SinglePurchaseBody.class);
    }

    //---------------------------------------Customers check--------------------------------------
    public Single<ExistingUserValidation> checkExistingCustomer() {
        // Unlike the other customer calls, no ids are passed and no fallback is attached.
        return connectionHelper.checkExistingCustomer();
    }
}
