/*
 * Stores one subscription period as a Room row in the usersubs table, keyed by product id, while
 * Gson fills the ids and dates from server JSON. Promocode subscriptions are made through the
 * three-argument constructor, which reuses the expiration date as the key, so two of them with the
 * same expiration date share one key. A millisecond form of the expiration date, computed through
 * DateUtils, is kept as an extra column.
 */
package com.welnebex.digitalpublishingguide.model.purchases;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welnebex.digitalpublishingguide.utils.DateUtils;

@Entity(tableName = "usersubs")
public class SubscriptionPurchase {


    @Expose
    @SerializedName("purchase_id")
    private String purchaseId;

    // Never empty once saved: an empty product id is replaced by the expiration date first.
    @PrimaryKey
    @NonNull
    @Expose
    @SerializedName("product_id")
    private String productId;

    @Expose
    @SerializedName("created_at")
    private String purchaseDate;

    @Expose
    @SerializedName("purchased_at")
    private String purchasedAt;

    @Expose
    @SerializedName("expires_at")
    private String expirationDate;

    /**
     * Defaults to false; only the three-argument constructor or setPromocode can make it true.
     */
    private boolean isPromocode = false;

    // Sort key, derived from expirationDate whenever Room writes the row.
    private long expDateMillis;

    @Ignore
    public SubscriptionPurchase(String purchaseDate, String expirationDate, boolean isPromocode) {
        // The expiration date doubles as the non-null primary key here, so expirationDate must not
        // be null when this constructor is used.
        this.productId = expirationDate;
        this.purchaseDate = purchaseDate;
        this.expirationDate = expirationDate;
        this.isPromocode = isPromocode;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getProductId() {
        return productId;
    }

    public String getPurchasedAt() {
        return purchasedAt;
    }

    public void setPurchaseId(String purchaseId) {
        this.purchaseId = purchaseId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public void setPurchasedAt(String purchasedAt) {
        this.purchasedAt = purchasedAt;
    }

    public void setPurchaseDate(String purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public void setPromocode(boolean promocode) {
        isPromocode = promocode;
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public boolean isPromocode() {
        return isPromocode;
    }

    /**
     * Computes the value from expirationDate on every call and ignores the stored field. As a
     * result, a value passed to setExpDateMillis is never returned here, and changing the
     * expiration date changes this result at once.
     */
    public long getExpDateMillis() {
        return DateUtils.getDateMillis(expirationDate);
    }

    public void setExpDateMillis(long expDateMillis) {
        this.expDateMillis = expDateMillis;
    }

    public SubscriptionPurchase() {}
}
