package com.welnebex.digitalpublishingguide.model.subs;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welnebex.digitalpublishingguide.model.enums.SubscriptionPeriod;

/**
 * A subscription the store sells. The storesubs table keys it by its SKU (_id), which is what the
 * price update matches.
 */
@Entity(tableName = "storesubs")
public class StoreSubscription {

    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "_id")
    @Expose
    @SerializedName("product_id")
    private String productId = "";

    /**
     * The same SKU again, derived from productId whenever Room writes the row.
     */
    @ColumnInfo(name = "iTunesProductId")
    private String storeProductId;

    /**
     * The display price, later replaced by the store's price. Empty or null means the
     * subscription cannot be bought.
     */
    @Expose
    @SerializedName("price")
    @ColumnInfo(name = "iTunesPrice")
    private String price;

    /**
     * A SubscriptionPeriod name: "P1W", "P1M", "P2M", "P3M", "P6M" or "P1Y".
     */
    @Expose
    @SerializedName("period")
    @ColumnInfo(name = "period")
    private String periodName;

    public StoreSubscription() {}

    @NonNull
    public String getProductId() {
        return productId;
    }

    public void setProductId(@NonNull String productId) {
        this.productId = productId;
    }

    public String getStoreProductId() {
        return productId;
    }

    public void setStoreProductId(String storeProductId) {
        this.storeProductId = storeProductId;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getPeriodName() {
        return periodName;
    }

    public void setPeriodName(String periodName) {
        this.periodName = periodName;
    }

    /**
     * 1 (a week) to 6 (a year), see SubscriptionPeriod; 0 for an unknown period.
     */
    public int getPeriod() {
        return SubscriptionPeriod.returnPeriodNumber(periodName);
    }
}
