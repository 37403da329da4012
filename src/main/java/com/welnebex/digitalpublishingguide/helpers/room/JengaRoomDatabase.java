/*
 * Defines the app's Room database, stored under the name "jenga" with eight entity tables at
 * schema version 2, and hands out one shared instance through getDatabase. Callers reach JengaDao
 * from that instance, and PanelTypeConverter lets Room persist the field types it converts.
 * Opening an existing version-1 database runs MIGRATION_1_2 first.
 */
package com.welnebex.digitalpublishingguide.helpers.room;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.welnebex.digitalpublishingguide.download.DownloadingObject;
import com.welnebex.digitalpublishingguide.model.addons.MagazineStatus;
import com.welnebex.digitalpublishingguide.model.issues.shopissues.ShopIssue;
import com.welnebex.digitalpublishingguide.model.issues.shopissues.ShopIssuesInfo;
import com.welnebex.digitalpublishingguide.model.purchases.IssuePurchase;
import com.welnebex.digitalpublishingguide.model.purchases.SubscriptionPurchase;
import com.welnebex.digitalpublishingguide.model.shop.PanelTypeConverter;
import com.welnebex.digitalpublishingguide.model.shop.StoreInfo;
import com.welnebex.digitalpublishingguide.model.subs.StoreSubscription;

/**
 * Raising the version without adding a matching Migration makes Room throw when an older database
 * is opened, since the builder sets no destructive fallback.
 */
@Database(entities = {ShopIssue.class, IssuePurchase.class, StoreSubscription.class, SubscriptionPurchase.class, MagazineStatus.class, DownloadingObject.class, ShopIssuesInfo.class, StoreInfo.class}, version = 2)
@TypeConverters(PanelTypeConverter.class)
public abstract class JengaRoomDatabase extends RoomDatabase {

    // The DAO's SQL repeats these table names as literals, so renaming one here means editing
    // those query strings too.
    public static final String STORE_ISSUES_TABLE_NAME = "storeissues";
    public static final String STORE_ISSUES_INFO_TABLE_NAME = "storeissuesinfo";
    public static final String MAGAZINE_STATUSES_TABLE_NAME = "magazinestatuses";
    public static final String DOWNLOADING_OBJECTS = "downloading";
    public static final String USER_ISSUES_TABLE_NAME = "userissues";
    public static final String USER_PURCHASES_TABLE_NAME = "userpurchases";
    public static final String STORE_SUBSCRIPTIONS_TABLE_NAME = "storesubs";
    public static final String USER_SUBSCRIPTIONS_TABLE_NAME = "usersubs";
    public static final String STORE_TABLE_NAME = "store";
    private static final String DATABASE_NAME = "jenga";
    // Built lazily on first request and guarded by the synchronized getDatabase.
    private static JengaRoomDatabase jengaRoomDatabase;
    public abstract JengaDao jengaDao();

    static final Migration MIGRATION_1_2 = new Migration(1, 2) {

        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Adds two nullable text columns, so existing store rows get NULL. Room checks the
            // migrated schema against StoreInfo on open, so these column names and types must
            // match its fields.
            database.execSQL("ALTER TABLE store ADD COLUMN instagramName TEXT");
            database.execSQL("ALTER TABLE store ADD COLUMN websiteUrl TEXT");
        }
    };

    // Synchronized so that two threads calling at first use cannot build two instances. Later
    // calls return the cached instance and ignore the context they pass.
    public static synchronized JengaRoomDatabase getDatabase(Context context) {

        if (jengaRoomDatabase == null) {
            jengaRoomDatabase = Room.databaseBuilder(context, JengaRoomDatabase.class, DATABASE_NAME)
                    .addMigrations(MIGRATION_1_2)
                    .build();
        }

        return jengaRoomDatabase;
    }
}
