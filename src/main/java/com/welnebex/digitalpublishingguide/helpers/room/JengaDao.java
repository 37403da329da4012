/*
 * Declares the Room queries for the app's local store of shop issues, purchases, subscriptions,
 * per-magazine download statuses, in-progress downloads and the store record, with Room generating
 * the implementation reached through JengaRoomDatabase.jengaDao(). Inserts use REPLACE, so adding
 * a row whose primary key already exists overwrites it, while @Update methods change only rows
 * that are already stored. Methods returning Single or Maybe run their query on subscription.
 * Plain-return methods query at once and must run off the main thread, because the database
 * builder does not allow main-thread queries.
 */
package com.welnebex.digitalpublishingguide.helpers.room;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.welnebex.digitalpublishingguide.download.DownloadingObject;
import com.welnebex.digitalpublishingguide.model.addons.MagazineStatus;
import com.welnebex.digitalpublishingguide.model.issues.shopissues.ShopIssue;
import com.welnebex.digitalpublishingguide.model.issues.shopissues.ShopIssuesInfo;
import com.welnebex.digitalpublishingguide.model.purchases.IssuePurchase;
import com.welnebex.digitalpublishingguide.model.purchases.SubscriptionPurchase;
import com.welnebex.digitalpublishingguide.model.shop.StoreInfo;
import com.welnebex.digitalpublishingguide.model.subs.StoreSubscription;

import io.reactivex.Maybe;
import io.reactivex.Single;

import java.util.List;

@Dao
public abstract class JengaDao {

    // USER //

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void addDownloadedShopIssues(ShopIssuesInfo shopIssuesInfo);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void addIssuePurchase(IssuePurchase issuePurchase);

    /**
     * The list overload inserts every element in one call, and any element whose key is already
     * stored replaces that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void addIssuePurchase(List<IssuePurchase> issuePurchases);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void addSubPurchase(SubscriptionPurchase subscriptionPurchase);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void addSubPurchases(List<SubscriptionPurchase> subscriptionPurchases);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void addMagazineStatus(MagazineStatus magazineStatus);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void addDownloadingObject(DownloadingObject downloadingObject);

    /**
     * Matches the stored row by primary key, and writes nothing if no such row exists, unlike
     * addDownloadingObject, which would insert it.
     */
    @Update
    public abstract void updateDownloadingObject(DownloadingObject downloadingObject);

    /**
     * Deleting an id that is not stored changes no rows and raises no error.
     */
    @Query("DELETE FROM downloading WHERE id = :id")
    public abstract void deleteDownloadingObjectById(String id);

    @Update
    public abstract void updateMagazineStatus(MagazineStatus magazineStatus);

    @Query("DELETE FROM magazinestatuses WHERE id = :id")
    public abstract void deleteMagazineStatus(String id);

    @Query("SELECT * FROM downloading")
    public abstract Single<List<DownloadingObject>> getDownloadingObjects();

    /**
     * Returns null both when no status has this id and when its pathFile column holds null.
     */
    @Query("SELECT pathFile FROM magazinestatuses WHERE id = :id")
    public abstract String getMagazineStatusPathFile(String id);

    @Query("SELECT * FROM downloading WHERE id = :id")
    public abstract DownloadingObject getDownloadingObjectById(String id);

    /**
     * Runs the same query as getDownloadingObjectById and, despite the name, returns null rather
     * than erroring when the id is absent.
     */
    @Query("SELECT * FROM downloading WHERE id = :id")
    public abstract DownloadingObject getDownloadingObjectByIdSingle(String id);

    @Query("SELECT * FROM magazinestatuses")
    public abstract Single<List<MagazineStatus>> getMagazineStatuses();

    /**
     * The returned id list has the shape that the IN and NOT IN filters on storeissues below
     * accept.
     */
    @Query("SELECT id FROM magazinestatuses")
    public abstract List<String> getDownloadedMagazineStatusesIds();

    @Query("SELECT * FROM magazinestatuses WHERE id = :id")
    public abstract MagazineStatus getMagazineStatusById(String id);

    @Query("SELECT * FROM magazinestatuses WHERE storeProductId = :productId")
    public abstract MagazineStatus getMagazineStatusByProductId(String productId);

    /**
     * Completes empty when no row matches, instead of emitting null.
     */
    @Query("SELECT * FROM magazinestatuses WHERE id = :id")
    public abstract Maybe<MagazineStatus> getMagazineStatusByIdMaybe(String id);

    /**
     * The Single fails with an error when no status carries this download id, and if several do,
     * the first row read is returned.
     */
    @Query("SELECT * FROM magazinestatuses WHERE lastMagazineStatusDownloadId = :downloadId")
    public abstract Single<MagazineStatus> getMagazineStatusByDownloadIdSingle(long downloadId);

    @Query("SELECT * FROM magazinestatuses WHERE lastMagazineStatusDownloadId = :downloadId")
    public abstract MagazineStatus getMagazineStatusByDownloadId(long downloadId);

    /**
     * Emits the first purchase row for the issue if one exists and completes empty otherwise, so
     * callers test for presence rather than read fields.
     */
    @Query("SELECT * FROM userpurchases WHERE issueId = :issueId LIMIT 1")
    public abstract Maybe<IssuePurchase> isMagazineBought(String issueId);

    /**
     * The table is read by the fixed key 'UID', so this returns null until a ShopIssuesInfo
     * carrying that id has been added.
     */
    @Query("SELECT * FROM storeissuesinfo WHERE id = 'UID' LIMIT 1")
    public abstract ShopIssuesInfo getDownloadedShopIssuesInfo();

    // USER - issues purchase //

    @Query("SELECT * FROM userpurchases")
    public abstract Single<List<IssuePurchase>> getIssuePurchases();

    @Query("SELECT issueId FROM userpurchases")
    public abstract List<String> getIssuePurchasesIssueId();

    @Query("SELECT * FROM userpurchases")
    public abstract List<IssuePurchase> getIssuePurchasesList();

    // USER - subscriptions purchase //

    @Query("SELECT * FROM usersubs ORDER BY expDateMillis DESC")
    public abstract Single<List<SubscriptionPurchase>> getSubPurchasesExpDateDesc();

    /**
     * Ordered like the Single version, so element 0 is the purchase with the latest expDateMillis.
     */
    @Query("SELECT * FROM usersubs ORDER BY expDateMillis DESC")
    public abstract List<SubscriptionPurchase> getSubPurchasesExpDateDescList();

    // STORE //

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void addStore(StoreInfo store);

    /**
     * Reads the store row keyed 'UID', and the Single fails with an error rather than emitting
     * null when no store has been added yet.
     */
    @Query("SELECT * FROM store WHERE id = 'UID'")
    public abstract Single<StoreInfo> getStore();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void addStoreSubs(List<StoreSubscription> storeSubscriptions);

    @Query("SELECT * FROM storesubs")
    public abstract Single<List<StoreSubscription>> getStoreSubscriptions();

    @Query("SELECT iTunesProductId FROM storesubs")
    public abstract Single<List<String>> getStoreSubscriptionsProductId();

    /**
     * Matches on the _id column, not id as updateShopIssuePrice does, and takes price before id,
     * storing it as text.
     */
    @Query("UPDATE storesubs SET iTunesPrice = :price WHERE _id = :id")
    public abstract void updateShopSubsPrice(String price, String id);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void addShopIssues(List<ShopIssue> shopIssues);

    /**
     * Keeps only the listed issues: with rows a, b and c and ids [a, b], row c is deleted. SQLite
     * accepts an empty list here and NOT IN () holds for every row, so an empty list clears the
     * table.
     */
    @Query("DELETE FROM storeissues WHERE id NOT IN(:ids)")
    public abstract void removeShopIssues(List<String> ids);

    @Query("SELECT * FROM storeissues")
    public abstract List<ShopIssue> getShopIssues();

    @Query("SELECT id FROM storeissues")
    public abstract List<String> getShopIssuesIds();

    @Query("SELECT * FROM storeissues WHERE id = :id LIMIT 1")
    public abstract Single<ShopIssue> getShopIssueById(String id);

    @Query("SELECT iTunesProductId FROM storeissues WHERE id = :id LIMIT 1")
    public abstract Single<String> getShopIssueProductIdById(String id);

    @Query("SELECT * FROM storeissues")
    public abstract Single<List<ShopIssue>> getShopIssuesSingle();

    @Query("SELECT iTunesProductId FROM storeissues")
    public abstract Single<List<String>> getShopIssuesProductIds();

    /**
     * Newest first by pubDateMillis, while the Asc twin below reverses it, and rows with equal
     * dates come back in no fixed order.
     */
    @Query("SELECT * FROM storeissues ORDER BY pubDateMillis DESC")
    public abstract List<ShopIssue> getShopIssuesSortedDesc();

    @Query("SELECT * FROM storeissues ORDER BY pubDateMillis ASC")
    public abstract List<ShopIssue> getShopIssuesSortedAsc();

    /**
     * The result depends only on the passed ids: issues whose id is not in the list. An empty list
     * makes NOT IN () true for every row and returns all issues.
     */
    @Query("SELECT * FROM storeissues WHERE id NOT IN(:itemsList)")
    public abstract List<ShopIssue> getShopIssuesToBuy(List<String> itemsList);

    @Query("SELECT * FROM storeissues WHERE id NOT IN(:itemsList) ORDER BY pubDateMillis DESC")
    public abstract List<ShopIssue> getShopIssuesToBuySortedDesc(List<String> itemsList);

    @Query("SELECT * FROM storeissues WHERE id NOT IN(:itemsList) ORDER BY pubDateMillis ASC")
    public abstract List<ShopIssue> getShopIssuesToBuySortedAsc(List<String> itemsList);

    /**
     * The Downloaded and Bought families run identical SQL, so which set is meant comes only from
     * the ids passed, and an empty list returns nothing.
     */
    @Query("SELECT * FROM storeissues WHERE id IN(:itemsList)")
    public abstract List<ShopIssue> getShopIssuesDownloaded(List<String> itemsList);

    @Query("SELECT * FROM storeissues WHERE id IN(:itemsList) ORDER BY pubDateMillis DESC")
    public abstract List<ShopIssue> getShopIssuesDownloadedSortedDesc(List<String> itemsList);

    @Query("SELECT * FROM storeissues WHERE id IN(:itemsList) ORDER BY pubDateMillis ASC")
    public abstract List<ShopIssue> getShopIssuesDownloadedSortedAsc(List<String> itemsList);

    @Query("SELECT * FROM storeissues WHERE id IN(:itemsList)")
    public abstract List<ShopIssue> getShopIssuesBought(List<String> itemsList);

    @Query("SELECT * FROM storeissues WHERE id IN(:itemsList) ORDER BY pubDateMillis DESC")
    public abstract List<ShopIssue> getShopIssuesBoughtSortedDesc(List<String> itemsList);

    @Query("SELECT * FROM storeissues WHERE id IN(:itemsList) ORDER BY pubDateMillis ASC")
    public abstract List<ShopIssue> getShopIssuesBoughtSortedAsc(List<String> itemsList);

    /**
     * Writes the given string as the price, and changes no rows if the id is unknown.
     */
    @Query("UPDATE storeissues SET iTunesPrice = :price WHERE id = :id")
    public abstract void updateShopIssuePrice(String price, String id);

}
