package com.welnebex.digitalpublishingguide.model.purchases;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One store purchase as posted to the server. It is read from a Play purchase's original JSON
 * (orderId, productId, ...) or an Amazon receipt (receiptId, sku, ...) through the alternate
 * names, and written with the snake_case names.
 */
public class SinglePurchaseBody {

    @Expose
    @SerializedName(value = "order_id", alternate = {"orderId", "receiptId"})
    private String orderId;

    @Expose
    @SerializedName(value = "product_id", alternate = {"productId", "sku"})
    private String productId;

    @Expose
    @SerializedName(value = "purchase_token", alternate = {"purchaseToken"})
    private String purchaseToken;

    @Expose
    @SerializedName(value = "package_name", alternate = {"packageName"})
    private String packageName;

    /**
     * Milliseconds since the epoch.
     */
    @Expose
    @SerializedName(value = "purchase_time", alternate = {"purchaseTime"})
    private long purchaseTime;

    /**
     * BillingClient.SkuType: "inapp" or "subs".
     */
    @Expose
    @SerializedName("type")
    private String type;

    public SinglePurchaseBody() {}

    public void setType(String type) {
        this.type = type;
    }
}
