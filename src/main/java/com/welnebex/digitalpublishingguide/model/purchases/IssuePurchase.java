/*
 * Records one bought issue as a Room row in the userpurchases table, keyed by issue id, while Gson
 * fills the purchase, product, issue and timestamp fields from server JSON. Room and Gson build it
 * through the no-arg constructor and the setters. App code can create a record from just an issue
 * id and a creation time.
 */
package com.welnebex.digitalpublishingguide.model.purchases;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Entity(tableName = "userpurchases")
public class IssuePurchase {

    @Expose
    @SerializedName("purchase_id")
    private String purchaseId;

    @Expose
    @SerializedName("product_id")
    private String productId;

    // The only field set on every path (server JSON and promocodes), hence the key.
    @PrimaryKey
    @NonNull
    @Expose
    @SerializedName("issue_id")
    private String issueId;

    @Expose
    @SerializedName("purchased_at")
    private String purchasedAt;

    @Expose
    @SerializedName("created_at")
    private String createdAt;

    @Ignore
    public IssuePurchase(String issueId, String createdAt) {
        this.issueId = issueId;
        this.createdAt = createdAt;
    }

    public String getIssueId() {
        return issueId;
    }

    public void setIssueId(String issueId) {
        this.issueId = issueId;
    }

    public void setPurchaseId(String purchaseId) {
        this.purchaseId = purchaseId;
    }

    public void setProductId(String productId) { this.productId = productId; }

    public void setPurchasedAt(String purchasedAt) {
        this.purchasedAt = purchasedAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Room uses this when loading rows and Gson uses it when parsing; every field starts null
     * until the setters or the parsed keys fill it.
     */
    public IssuePurchase() {}

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getProductId () { return productId; }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getPurchasedAt() {
        return purchasedAt;
    }
}
