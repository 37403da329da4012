package com.welnebex.digitalpublishingguide.model.purchases;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SubscriptionPurchase {


    @Expose
    @SerializedName("purchase_id")
    private String purchaseId;

    @Expose
    @SerializedName("product_id")
    private String productId;

    /**
     * purchaseDate holds "created_at", not "purchased_at", which maps to purchasedAt below.
     */
    @Expose
    @SerializedName("created_at")
    private String purchaseDate;

    @Expose
    @SerializedName("purchased_at")
    private String purchasedAt;

    @Expose
    @SerializedName("expires_at")
    private String expirationDate;

    private boolean isPromocode = false;

    /**
     * purchaseId and purchasedAt stay null until set.
     */
    public SubscriptionPurchase(String purchaseDate, String expirationDate, boolean isPromocode) {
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

    public SubscriptionPurchase() {}
}
