/*
 * Routes every repository call to one of four backends: preference storage for identity, platform,
 * launch and reading-page values, the network layer for store, promocode, purchase and
 * download-info requests, the DAO for store, purchase, download and per-magazine status rows, and
 * an in-memory cache of Google billing SKU details. Most database work is wrapped in
 * Completable.fromAction, Single.create or Single.fromCallable, so it runs only when a caller
 * subscribes, while several save and update methods write at once on the calling thread. Magazine
 * status rows, keyed by issue id, link buys, downloads and deletions, and many methods read such a
 * row, change a field and write it back. A store refresh also rebuilds the static DataManager feed
 * list.
 */
package com.welnebex.digitalpublishingguide.helpers.repository;

import android.text.TextUtils;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;
import com.android.billingclient.api.SkuDetails;
import com.welnebex.digitalpublishingguide.download.DownloadingObject;
import com.welnebex.digitalpublishingguide.helpers.DataManager;
import com.welnebex.digitalpublishingguide.helpers.SharedPreferencesHelper;
import com.welnebex.digitalpublishingguide.helpers.api.ConnectionHelper;
import com.welnebex.digitalpublishingguide.helpers.payments.google.model.GoogleQueriedItems;
import com.welnebex.digitalpublishingguide.helpers.payments.google.model.RestoreItems;
import com.welnebex.digitalpublishingguide.helpers.room.JengaDao;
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
import com.welnebex.digitalpublishingguide.utils.DateUtils;
import com.welnebex.digitalpublishingguide.utils.MagazineStatUtils;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Action;
import io.reactivex.functions.Function;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RepositoryContainer implements RepositoryInterface {

    private RepositorySharedPreferences repositorySharedPreferences;
    private RepositoryInternet repositoryInternet;
    private JengaDao repositoryDatabase;
    private CachedBillingRepository cachedBillingRepository;

    public RepositoryContainer(JengaDao databaseHelper,
                               ConnectionHelper connectionHelper,
                               SharedPreferencesHelper sharedPreferencesHelper) {
        repositorySharedPreferences = new RepositorySharedPreferences(sharedPreferencesHelper);
        // RepositoryInternet receives this container before the constructor has finished, while
        // repositoryDatabase and cachedBillingRepository are still unassigned, so it must not call
        // back into the container from its own constructor.
        repositoryInternet = new RepositoryInternet(connectionHelper, this);
        repositoryDatabase = databaseHelper;
        // SKU details live only in this object's memory: saveListOfStoreIssuesPrices and
        // saveListOfStoreSubsPrices fill it, and the two get*SkuDetailsByProductId methods read
        // from it, so a new container starts without them.
        cachedBillingRepository = new CachedBillingRepository();
    }

    @Override
    public String getCustomerId() {
        return repositorySharedPreferences.getCustomerId();
    }

    @Override
    public String getDeviceId() {
        return repositorySharedPreferences.getDeviceId();
    }

    @Override
    public boolean isCustomerValidated() {
        return repositorySharedPreferences.isCustomerValidated();
    }

    @Override
    public void setCustomerValidated() {
        repositorySharedPreferences.setCustomerValidated();
    }

    @Override
    public Single<StoreInfo> getStoreFromInternet() {
        return repositoryInternet.getStore();
    }

    @Override
    public Single<DownloadedPromocode> postPromocode(String promocodeString) {
        return repositoryInternet.postPromocode(promocodeString);
    }

    @Override
    public Single<StoreInfo> getStoreFromDatabaseSingle() {
        return repositoryDatabase.getStore();
    }

    @Override
    public Single<ShopIssuesInfo> getStoreIssuesFromInternet(int issuesPage) {
        return repositoryInternet.getStoreIssues(issuesPage);
    }

    @Override
    public Single<List<StoreSubscription>> getSubscriptionsFromInternet() {
        return repositoryInternet.getSubscriptions();
    }

    @Override
    public Single<List<StoreSubscription>> getStoreSubsFromDatabaseSingle() {
        // cache() runs the DAO query once and replays its outcome to later subscribers of this
        // same returned Single; any error is then turned into an empty list, so callers cannot
        // tell a failed read from having no subscriptions.
        return repositoryDatabase.getStoreSubscriptions()
                .cache()
                .onErrorResumeNext(new Function<Throwable, SingleSource<? extends List<StoreSubscription>>>() {
                    @Override
                    public SingleSource<? extends List<StoreSubscription>> apply(Throwable throwable) throws Exception {
                        return Single.just(new ArrayList<>());
                    }
                });
    }


    @Override
    public Single<List<IssuePurchase>> getUserBoughtIssues() {
        // A failed read yields an empty list, so to callers an error looks the same as having
        // bought nothing.
        return repositoryDatabase.getIssuePurchases()
                .onErrorResumeNext(new Function<Throwable, SingleSource<? extends List<IssuePurchase>>>() {
                    @Override
                    public SingleSource<? extends List<IssuePurchase>> apply(Throwable throwable) throws Exception {
                        return Single.just(new ArrayList<>());
                    }
                });
    }

    @Override
    public Single<List<SubscriptionPurchase>> getUserSubscriptionsSortedDescByExpirationDate() {
        // As with bought issues, any DAO error becomes an empty list rather than reaching the
        // subscriber.
        return repositoryDatabase.getSubPurchasesExpDateDesc()
                .onErrorResumeNext(new Function<Throwable, SingleSource<? extends List<SubscriptionPurchase>>>() {
                    @Override
                    public SingleSource<? extends List<SubscriptionPurchase>> apply(Throwable throwable) throws Exception {
                        return Single.just(new ArrayList<>());
                    }
                });
    }

    @Override
    public Single<DownloadMagazine> downloadInfoAboutFullMagazine(String magazineId) {
        return repositoryInternet.downloadInfoAboutFullMagazine(magazineId);
    }

    @Override
    public Single<DownloadMagazine> downloadInfoAboutDemoMagazine(String magazineId) {
        return repositoryInternet.downloadInfoAboutDemoMagazine(magazineId);
    }

    @Override
    public Single<UserPurchases> postGoogleUsersRestoredPurchases(List<RestoreItems> purchases) {
        return repositoryInternet.postGoogleUsersRestoredPurchases(purchases);
    }

    @Override
    public Single<UserPurchases> postAmazonUsersRestoredPurchases(ArrayList<Receipt> purchases) {
        return repositoryInternet.postAmazonUsersRestoredPurchases(purchases);
    }

    @Override
    public Single<UserPurchases> postNewPurchase(String productJson, String type) {
        return repositoryInternet.postNewPurchase(productJson, type);
    }

    @Override
    public Completable updateBuyMagazineStatus(String productId,
                                               MagazineStatus magazineStatus,
                                               final String id) {
        // Both branches write buy status 555. When the caller passes an existing row, it is
        // updated in place and id is ignored; otherwise a new row keyed by id is inserted. Nothing
        // runs until the Completable is subscribed.
        return Completable.fromAction(() -> {
            if (magazineStatus != null) {
                // Update Magazine Status
                magazineStatus.setBuyStatus(555);
                magazineStatus.setProductId(productId);
                repositoryDatabase.updateMagazineStatus(magazineStatus);
            } else {
                // Add Magazine Status
                MagazineStatus status = new MagazineStatus();
                status.setId(id);
                status.setBuyStatus(555);
                status.setProductId(productId);
                repositoryDatabase.addMagazineStatus(status);
            }
        });
    }

    @Override
    public Completable updateDownloadMagazineStatus(final String magazineId,
                                                    final int status,
                                                    final boolean isFullTypeDownload,
                                                    final long downloadId,
                                                    final String pathFile,
                                                    final String name,
                                                    final String downloadFolder) {
        // The row is looked up by magazineId at subscription time, and the status code goes into
        // the full or the preview column according to isFullTypeDownload; the other column keeps
        // its value.
        return Completable.fromAction(() -> {
            MagazineStatus targetStatus = repositoryDatabase.getMagazineStatusById(magazineId);
            if (targetStatus != null) {
                if (isFullTypeDownload) {
                    targetStatus.setFullStatusDownload(status);
                } else {
                    targetStatus.setPreviewStatusDownload(status);
                }
                targetStatus.setDownloadId(downloadId);
                // The zip path is plain concatenation, so downloadFolder must end with a separator
                // unless pathFile starts with one; for example "dl/" + "42.zip" gives "dl/42.zip".
                targetStatus.setZipFile(downloadFolder + pathFile);
                targetStatus.setTitle(name);

                repositoryDatabase.updateMagazineStatus(targetStatus);

            } else {
                // A new row sets only the id, one download column, the download id, the zip path
                // and the title; every other field keeps the MagazineStatus default.
                MagazineStatus newStatus = new MagazineStatus();
                newStatus.setId(magazineId);
                if (isFullTypeDownload) {
                    newStatus.setFullStatusDownload(status);
                } else {
                    newStatus.setPreviewStatusDownload(status);
                }
                newStatus.setDownloadId(downloadId);
                newStatus.setZipFile(downloadFolder + pathFile);
                newStatus.setTitle(name);

                repositoryDatabase.addMagazineStatus(newStatus);
            }
        });
    }

    @Override
    public void saveStore(StoreInfo storeInfo) {
        // Runs the DAO write synchronously when called, unlike the Completable-returning writers.
        repositoryDatabase.addStore(storeInfo);
    }

    @Override
    public void saveStoreSubs(List<StoreSubscription> subscriptions) {
        repositoryDatabase.addStoreSubs(subscriptions);
    }

    @Override
    public Completable saveStoreIssues(ShopIssuesInfo downloadedShopIssuesInfo,
                                       List<ShopIssue> newShopIssues) {
        // newShopIssues is taken as the complete current catalogue: any stored issue id missing
        // from it is purged together with its file and status row, so passing only one page
        // removes the issues of every other page. The order is paging info, purge, insert, then a
        // rebuild of the feed list from the whole table.
        return Completable.fromAction(new Action() {
            @Override
            public void run() {
                // adding issues shop info
                repositoryDatabase.addDownloadedShopIssues(downloadedShopIssuesInfo);
                // removing unrelated data
                removeUnavailableIssues();
                // adding issues to database
                repositoryDatabase.addShopIssues(newShopIssues);
                // refreshing the currently displayed list
                DataManager.Feed.currentlyDisplayedListOfMagz.clear();
                // The static feed list is cleared and refilled in place, so any code holding a
                // reference to that same list sees the new contents.
                DataManager.Feed.currentlyDisplayedListOfMagz
                        .addAll(repositoryDatabase.getShopIssues());
            }

            // Files and status rows are deleted for each removed id before their shop issue rows
            // go, and the DAO removal is skipped when nothing was removed.
            private void removeUnavailableIssues() {
                List<String> removedIssuesList = getIssuesRemovedFromBackend();
                for (String id : removedIssuesList) {
                    // if issue (Shop Issues is being removed) we also need to delete related file from database
                    deleteFileFromDatabaseInternal(id);
                }
                if(!removedIssuesList.isEmpty()){
                    repositoryDatabase.removeShopIssues(removedIssuesList);
                }
            }

            // Set difference of stored ids minus incoming ids; for example stored [a, b, c] with
            // incoming issues [b, d] gives [a, c]. List.contains makes this a linear scan per
            // stored id.
            private List<String> getIssuesRemovedFromBackend() {
                List<String> oldDataIds = repositoryDatabase.getShopIssuesIds();
                List<String> newDataIds = new ArrayList<>();
                for (ShopIssue issue : newShopIssues){
                    newDataIds.add(issue.getId());
                }
                List<String> goneIds = new ArrayList<>();
                for (String id : oldDataIds){
                    if(!newDataIds.contains(id)){
                        goneIds.add(id);
                    }
                }
                return goneIds;
            }
        });
    }

    @Override
    public void saveUserPurchases(UserPurchases userPurchases) {
        // Subscription purchases are written before issue purchases, synchronously on the calling
        // thread.
        repositoryDatabase.addSubPurchases(userPurchases.getSubscriptionPurchases());
        repositoryDatabase.addIssuePurchase(userPurchases.getIssuePurchases());
    }

    @Override
    public Completable updateCurrentStatus(String productId,
                                           String issueId,
                                           int stat) {
        // The lookup uses productId when it is non-empty and falls back to issueId only when
        // productId is null or empty; for example productId "" with issueId "7" looks up row "7".
        return Completable.fromAction(() -> {
            // update Current Status Buy
            MagazineStatus magazineStatus = null;
            if (!TextUtils.isEmpty(productId)) {
                magazineStatus = repositoryDatabase.getMagazineStatusByProductId(productId);
            } else if (!TextUtils.isEmpty(issueId)) {
                magazineStatus = repositoryDatabase.getMagazineStatusById(issueId);
            }
            // When no row is found, a new one is inserted carrying both ids as given, even if one
            // of them is null or empty, plus the requested buy status.
            if (magazineStatus == null) {
                // Add Magazine Status
                MagazineStatus status = new MagazineStatus();
                status.setId(issueId);
                status.setProductId(productId);
                status.setBuyStatus(stat);
                repositoryDatabase.addMagazineStatus(status);
            } else {
                // Update Magazine Status
                magazineStatus.setBuyStatus(stat);
                repositoryDatabase.updateMagazineStatus(magazineStatus);
            }
        });
    }

    @Override
    public Single<List<String>> getListOfStoreIssuesIds() {
        // Any DAO error becomes an empty id list.
        return repositoryDatabase.getShopIssuesProductIds()
                .onErrorResumeNext(new Function<Throwable, SingleSource<? extends List<String>>>() {
                    @Override
                    public SingleSource<? extends List<String>> apply(Throwable throwable) throws Exception {
                        return Single.just(new ArrayList<>());
                    }
                });
    }

    @Override
    public Completable saveListOfStoreProductsFromAmazon(ProductDataResponse productDataResponse) {
        return Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                // The Amazon response maps SKU to Product; its values are copied into a list
                // before iterating.
                ArrayList<Product> products = new ArrayList<>(productDataResponse.getProductData().values());
                for (Product p : products){
                    // Only SUBSCRIPTION products update subscription prices; every other product
                    // type updates the shop issue price with the same SKU.
                    if(p.getProductType() == ProductType.SUBSCRIPTION){
                        repositoryDatabase.updateShopSubsPrice(p.getPrice(), p.getSku());
                    } else {
                        repositoryDatabase.updateShopIssuePrice(p.getPrice(), p.getSku());
                    }
                }
            }
        });
    }

    @Override
    public void saveListOfStoreIssuesPrices(GoogleQueriedItems items) {
        // Each SkuDetails price string is written to the shop issue whose product id equals its
        // SKU, then the whole list is cached so later lookups by product id need no billing query.
        // Runs synchronously.
        List<SkuDetails> issues = items.getItems();
        for (SkuDetails sku : issues){
            repositoryDatabase.updateShopIssuePrice(sku.getPrice(), sku.getSku());
        }
        cachedBillingRepository.saveIssues(issues);
    }

    @Override
    public Single<List<String>> getListOfStoreSubsIds() {
        // Same empty-list fallback on error as the issue id query.
        return repositoryDatabase.getStoreSubscriptionsProductId()
                .onErrorResumeNext(throwable -> Single.just(new ArrayList<>()));
    }

    @Override
    public void saveListOfStoreSubsPrices(GoogleQueriedItems items) {
        // Mirrors the issue version: each price is written to the store subscription with that
        // SKU, then the list goes to the subscription cache.
        List<SkuDetails> subs = items.getItems();
        for (SkuDetails sku : subs){
            repositoryDatabase.updateShopSubsPrice(sku.getPrice(), sku.getSku());
        }
        cachedBillingRepository.saveSubs(subs);
    }

    @Override
    public void savePromocodedItem(Promocode promocode) {
        // The type must be non-null, since equals is called on it; matching is exact and
        // case-sensitive, and any type other than "subscription" or "issue" stores nothing.
        String type = promocode.getType();
        if (type.equals("subscription")) {
            // The subscription purchase starts at the current timestamp and ends at the
            // promocode's expiry.
            repositoryDatabase.addSubPurchase(new SubscriptionPurchase(DateUtils
                    .getCurrentTimestamp(), promocode.getExpires(), true));
        } else if (type.equals("issue")) {
            repositoryDatabase.addIssuePurchase(new IssuePurchase(promocode.getIssueId(),
                    DateUtils.getCurrentTimestamp()));
        }
    }

    @Override
    public Completable saveDownloadingObject(long downloadId, String magazineId) {
        return Completable.fromAction(() -> {
            // Links the magazine id to the download id, so that updateDownloadedObjectProgress and
            // getDownloadObject can later find the entry by magazine id.
            DownloadingObject newDownloadingObject = new DownloadingObject(magazineId, downloadId);
            repositoryDatabase.addDownloadingObject(newDownloadingObject);
        });
    }

    @Override
    public Single<List<ShopIssue>> getFilteredAndSortedData(FilterOptions firstOption,
                                                            SortingOptions secondOption) {
        // The first option picks the subset of issues and the second picks the ordering; all DAO
        // calls in the helpers are blocking and run when the Single is subscribed.
        return Single.create(emitter -> {
                    switch (firstOption) {
                        case ALL:
                            emitter.onSuccess(getAllDataWithSecondFilter(secondOption));
                            break;
                        case BOUGHT:
                            emitter.onSuccess(getBoughtDataWithSecondFilter(secondOption));
                            break;
                        case DOWNLOADED:
                            emitter.onSuccess(getDownloadedDataWithSecondFilter(secondOption));
                            break;
                        case TO_BUY:
                            emitter.onSuccess(getToBuyDataWithSecondFilter(secondOption));
                            break;
                    }
                }
        );
    }

    private List<ShopIssue> getToBuyDataWithSecondFilter(SortingOptions secondOption) {
        // The To-buy and Bought filters both pass the same list of purchased issue ids; the DAO
        // query decides whether those ids are included or excluded.
        List<String> purchases = repositoryDatabase.getIssuePurchasesIssueId();
        switch (secondOption) {
            case DEFAULT:
                return repositoryDatabase.getShopIssuesToBuy(purchases);
            case ALPHABET:
                return repositoryDatabase.getShopIssuesToBuySortedAsc(purchases);
            case ALPHABET_INVERSE:
                return repositoryDatabase.getShopIssuesToBuySortedDesc(purchases);
        }
        return null;
    }

    private List<ShopIssue> getDownloadedDataWithSecondFilter(SortingOptions secondOption) {
        // The DAO lists every issue with a status row (a buy or a failed download writes one too);
        // downloaded issues are those with a full issue or a preview on disk, as the grid marks them.
        List<String> downloadedIds = new ArrayList<>();
        // Each candidate id costs one extra status query; for example candidates [a, b] where only
        // a has a file on disk give [a].
        for (String id : repositoryDatabase.getDownloadedMagazineStatusesIds()) {
            if (MagazineStatUtils.isMagazineDownloaded(repositoryDatabase.getMagazineStatusById(id))) {
                downloadedIds.add(id);
            }
        }
        switch (secondOption) {
            case DEFAULT:
                return repositoryDatabase.getShopIssuesDownloaded(downloadedIds);
            case ALPHABET:
                return repositoryDatabase.getShopIssuesDownloadedSortedAsc(downloadedIds);
            case ALPHABET_INVERSE:
                return repositoryDatabase.getShopIssuesDownloadedSortedDesc(downloadedIds);
        }
        return null;
    }

    private List<ShopIssue> getBoughtDataWithSecondFilter(SortingOptions secondOption) {
        // Uses the same purchased-id list as the To-buy filter, given to the Bought queries.
        List<String> purchases = repositoryDatabase.getIssuePurchasesIssueId();
        switch (secondOption) {
            case DEFAULT:
                return repositoryDatabase.getShopIssuesBought(purchases);
            case ALPHABET:
                return repositoryDatabase.getShopIssuesBoughtSortedAsc(purchases);
            case ALPHABET_INVERSE:
                return repositoryDatabase.getShopIssuesBoughtSortedDesc(purchases);
        }
        return null;
    }

    private List<ShopIssue> getAllDataWithSecondFilter(SortingOptions secondOption) {
        // No id filtering here; only the ordering differs between the three cases.
        switch (secondOption) {
            case DEFAULT:
                return repositoryDatabase.getShopIssues();
            case ALPHABET:
                return repositoryDatabase.getShopIssuesSortedAsc();
            case ALPHABET_INVERSE:
                return repositoryDatabase.getShopIssuesSortedDesc();
        }
        return null;
    }

    @Override
    public Single<UserPurchases> getUsersPurchases() {
        return repositoryInternet.getUsersPurchases();
    }

    @Override
    public Single<UserPurchases> getUsersPurchasesFromDatabaseSingle() {
        // fromCallable defers the two blocking list reads until subscription.
        return Single.fromCallable(this::getUserPurchasesFromDatabase);
    }

    @Override
    public Completable deleteFileFromDatabase(String magazineId) {
        return Completable.fromAction(() -> deleteFileFromDatabaseInternal(magazineId));
    }

    /**
     * Shared by the public delete and by the store purge. The stored path must be read before the
     * status row is deleted, and the boolean result of File.delete is ignored, so a missing file
     * does not stop the row removal.
     */
    private void deleteFileFromDatabaseInternal(String magazineId) {
        repositorySharedPreferences.deleteFileFromDatabase(magazineId);
        String pathFile = repositoryDatabase.getMagazineStatusPathFile(magazineId);
        if (pathFile != null && !pathFile.isEmpty()) {
            File fileToDelete = new File(pathFile);
            fileToDelete.delete();
        }

        repositoryDatabase.deleteMagazineStatus(magazineId);
    }

    @Override
    public Completable deletePreviewFileFromDatabase(String magazineId) {
        // Same preference and file removal as the full delete, but the status row is kept, so its
        // download columns still hold their earlier values.
        return Completable.fromAction(() -> {
            repositorySharedPreferences.deleteFileFromDatabase(magazineId);
            String pathFile = repositoryDatabase.getMagazineStatusPathFile(magazineId);
            if (pathFile != null && !pathFile.isEmpty()) {
                File fileToDelete = new File(pathFile);
                fileToDelete.delete();
            }
        });
    }

    @Override
    public Single<List<ShopIssue>> getStoreIssuesFromDatabaseSingle() {
        return repositoryDatabase.getShopIssuesSingle();
    }

    @Override
    public Maybe<MagazineStatus> getMagazineStatusById(String magazineId) {
        return repositoryDatabase.getMagazineStatusByIdMaybe(magazineId);
    }

    @Override
    public Single<ShopIssue> getIssue(String issueId) {
        return repositoryDatabase.getShopIssueById(issueId);
    }

    @Override
    public Single<String> getIssueProductId(String id) {
        return repositoryDatabase.getShopIssueProductIdById(id);
    }

    @Override
    public void updateMagazineStatusAfterSuccessfulDownload(String pathFile,
                                                            MagazineStatus status) {
        // Only the column holding 797 is moved to 2, with full checked first. For example full 797
        // with preview 2 becomes full 2 with preview 0, while full 0 with preview 797 becomes
        // preview 2. A null pathFile keeps the stored path, and progress is always reset to 0.
        // Writes synchronously.
        if (status.getFullStatusDownload() == 797) {
            status.setFullStatusDownload(2);
            if (status.getPreviewStatusDownload() == 2) {
                status.setPreviewStatusDownload(0);
            }
        } else if (status.getPreviewStatusDownload() == 797) {
            status.setPreviewStatusDownload(2);
        }
        if (pathFile != null) {
            status.setPathFile(pathFile);
        }
        status.setDownloadProgress(0);
        repositoryDatabase.updateMagazineStatus(status);
    }

    @Override
    public Completable updateMagazineStatusAfterSuccessfulDownloadSingle(String pathFile,
                                                                         MagazineStatus magazineStatus) {
        // Defers the synchronous update above until subscription.
        return Completable.fromAction(() -> updateMagazineStatusAfterSuccessfulDownload(pathFile,
                magazineStatus));
    }

    @Override
    public Completable updateMagazineStatusAfterFailedDownload(MagazineStatus status) {
        return Completable.fromAction(() -> {
            // Resets to 0 only the first column holding 797, checking full before preview, then
            // clears progress and writes the row.
            if (status.getFullStatusDownload() == 797) {
                status.setFullStatusDownload(0);
            } else if (status.getPreviewStatusDownload() == 797) {
                status.setPreviewStatusDownload(0);
            }
            status.setDownloadProgress(0);
            repositoryDatabase.updateMagazineStatus(status);
        });
    }

    @Override
    public Single<MagazineStatus> getIssuesMagazineStatusByDownloadId(long downloadId) {
        // Returns the same DAO Single as getIssuesMagazineStatusByDownloadIdSingle.
        return repositoryDatabase.getMagazineStatusByDownloadIdSingle(downloadId);
    }

    @Override
    public Single<MagazineStatus> getIssuesMagazineStatusByDownloadIdSingle(long downloadId) {
        return repositoryDatabase.getMagazineStatusByDownloadIdSingle(downloadId);
    }

    @Override
    public void updateDownloadedObjectProgress(String magazineId, int progress) {
        // A synchronous read-modify-write that expects a downloading entry for magazineId to exist
        // already.
        DownloadingObject obj = repositoryDatabase.getDownloadingObjectById(magazineId);
        obj.setDownloadProgress(progress);
        repositoryDatabase.updateDownloadingObject(obj);
    }

    @Override
    public DownloadingObject getDownloadObject(String magazineId) {
        return repositoryDatabase.getDownloadingObjectByIdSingle(magazineId);
    }

    @Override
    public Completable updateMagazineStatusWithProgress(final long downloadId,
                                                        final int currentProgress) {
        return Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                // The row is found by system download id at subscription time and must already
                // exist, so saveDownloadingObject and updateDownloadMagazineStatus come first in a
                // download's life.
                MagazineStatus status = repositoryDatabase.getMagazineStatusByDownloadId(downloadId);
                status.setDownloadProgress(currentProgress);
                repositoryDatabase.updateMagazineStatus(status);
            }
        });
    }

    @Override
    public Completable deleteDownloadedObject(final String magazineId) {
        return Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                repositoryDatabase.deleteDownloadingObjectById(magazineId);
            }
        });
    }

    @Override
    public Single<List<DownloadingObject>> getDownloadedObjects() {
        return repositoryDatabase.getDownloadingObjects();
    }

    @Override
    public Single<List<MagazineStatus>> getCurrentStatuses() {
        return repositoryDatabase.getMagazineStatuses();
    }

    @Override
    public void completeRegistrationOnSuccess() {
        repositorySharedPreferences.completeRegistrationOnSuccess();
    }

    @Override
    public boolean isKindle() {
        return repositorySharedPreferences.isKindle();
    }

    @Override
    public boolean isItFirstLaunch() {
        return repositorySharedPreferences.isItFirstLaunch();
    }

    @Override
    public void completeFirstLaunch() {
        repositorySharedPreferences.completeFirstLaunch();
    }

    @Override
    public boolean isItNewUser() {
        return repositorySharedPreferences.isItNewUser();
    }

    @Override
    public boolean isDeviceIdInitial() {
        // Compares the stored device id with the preference helper's initial marker value.
        return isStringValueTheSameAsInitial(getDeviceId());
    }

    @Override
    public void saveNewDeviceId(String deviceId) {
        // The static DataManager copy is updated too, so code reading it sees the new id without
        // reloading preferences.
        repositorySharedPreferences.saveNewDeviceId(deviceId);
        DataManager.deviceId = deviceId;
    }

    @Override
    public String getPlatformType() {
        return repositorySharedPreferences.getPlatformType();
    }

    @Override
    public boolean isPlatformTypeInitial() {
        return isStringValueTheSameAsInitial(getPlatformType());
    }

    private boolean isStringValueTheSameAsInitial(String value) {
        return repositorySharedPreferences.isStringValueTheSameAsInitial(value);
    }

    @Override
    public void setPlatformType(boolean isKindle) {
        repositorySharedPreferences.setPlatformType(isKindle);
    }

    @Override
    public boolean isCustomerInitial() {
        return repositorySharedPreferences.isCustomerInitial();
    }

    @Override
    public boolean isPushTokenInitial() {
        return repositorySharedPreferences.isPushTokenInitial();
    }

    private String getPushToken() {
        return repositorySharedPreferences.getPushToken();
    }

    @Override
    public void saveUser(UserRegistered user) {
        // Delegates to the string overload with the registered customer id.
        saveUser(user.getCustomer());
    }

    @Override
    public void saveUser(String customerId) {
        // The in-memory copy is set before the preference write.
        DataManager.customerId = customerId;
        repositorySharedPreferences.saveUser(customerId);
    }

    @Override
    public boolean isPushTokenTheSame(String token) {
        return repositorySharedPreferences.isPushTokenTheSame(token);
    }

    @Override
    public void savePushToken(String token) {
        repositorySharedPreferences.savePushToken(token);
    }

    @Override
    public boolean containsPreference(String id) {
        return repositorySharedPreferences.containsPreference(id);
    }

    @Override
    public int getPageNumberOfCurrentIssue(String id) {
        return repositorySharedPreferences.getPageNumberOfCurrentIssue(id);
    }

    @Override
    public void setPageNumberOfCurrentIssue(String id, int pageNumber) {
        repositorySharedPreferences.setPageNumberOfCurrentIssue(id, pageNumber);
    }

    @Override
    public Single<ShopIssuesInfo> getDownloadedShopIssues() {
        // Both reads happen when this method is called, not on subscription, and the returned
        // Single only replays that snapshot; the info object from the DAO is given the full issue
        // list before it is returned.
        List<ShopIssue> issues = repositoryDatabase.getShopIssues();
        ShopIssuesInfo shopIssuesInfo = repositoryDatabase.getDownloadedShopIssuesInfo();
        shopIssuesInfo.setIssues(issues);
        return Single.just(shopIssuesInfo);
    }

    /**
     * Blocking reads of both purchase lists; getUsersPurchasesFromDatabaseSingle wraps this for
     * deferred use.
     */
    public UserPurchases getUserPurchasesFromDatabase() {
        List<IssuePurchase> issuesList = repositoryDatabase.getIssuePurchasesList();
        List<SubscriptionPurchase> subList = repositoryDatabase.getSubPurchasesExpDateDescList();
        return new UserPurchases(issuesList, subList);
    }

    @Override
    public Maybe<IssuePurchase> isMagazineBought(String id) {
        return repositoryDatabase.isMagazineBought(id);
    }

    @Override
    public Single<ExistingUserValidation> checkExistingUser() {
        return repositoryInternet.checkExistingCustomer();
    }

    @Override
    public SkuDetails getIssueSkuDetailsByProductId(String productId) {
        // Served only from the in-memory cache filled by saveListOfStoreIssuesPrices, with no
        // database or network lookup.
        return cachedBillingRepository.getIssueByProductId(productId);
    }

    @Override
    public SkuDetails getSubsSkuDetailsByProductId(String productId) {
        // Served only from the subscription cache filled by saveListOfStoreSubsPrices.
        return cachedBillingRepository.getSubByProductId(productId);
    }
}
