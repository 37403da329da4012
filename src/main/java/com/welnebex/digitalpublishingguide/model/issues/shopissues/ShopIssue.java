/*
 * Holds one store issue: Gson fills it from the server's issue JSON and Room stores it as a row,
 * with covers and in-app data flattened into prefixed columns. Two getters compute their value
 * instead of returning the field: getProductId prefers the in-app info and getPubDateMillis parses
 * publishedAt. The stored fields are only fallbacks for when those sources are null.
 */
package com.welnebex.digitalpublishingguide.model.issues.shopissues;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Embedded;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welnebex.digitalpublishingguide.utils.DateUtils;

/**
 * One issue of the store, as the server sends it and as the storeissues table keeps it.
 */
@Entity(tableName = "storeissues")
public class ShopIssue {

    /**
     * The empty-string initializer keeps the non-null primary key filled until Gson or setId sets
     * it, for example when the JSON has no id.
     */
    @PrimaryKey
    @NonNull
    @Expose
    @SerializedName("id")
    private String id = "";

    @Expose
    @SerializedName("title")
    private String title;

    /**
     * Markdown.
     */
    @Expose
    @SerializedName("description")
    private String description;

    /**
     * A DateUtils date string.
     */
    @Expose
    @SerializedName("published_at")
    private String publishedAt;

    @Expose
    @SerializedName("has_demo")
    private boolean hasDemo;

    @Expose
    @SerializedName("covers")
    @Embedded(prefix = "covers_")
    private Covers covers;

    /**
     * Null for a free issue.
     */
    @Expose
    @SerializedName("in_app")
    @Embedded(prefix = "in_app_")
    private ShopIssueInApp issueInApp;

    /**
     * The display price, later replaced by the store's price. Null shows the free label.
     */
    @Expose
    @SerializedName("price")
    @ColumnInfo(name = "iTunesPrice")
    private String price;

    /**
     * The store product id, derived from issueInApp whenever Room writes the row.
     */
    @ColumnInfo(name = "iTunesProductId")
    private String productId;

    /**
     * Sort key, derived from publishedAt whenever Room writes the row.
     */
    private long pubDateMillis;

    /**
     * Room and Gson both build instances through this constructor, so the id initializer runs
     * first.
     */
    public ShopIssue() {}

    @NonNull
    public String getId() {
        return id;
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPublishedAt() {
        return publishedAt;
    }

    public void setPublishedAt(String publishedAt) {
        this.publishedAt = publishedAt;
    }

    public boolean hasDemoVersion() {
        return hasDemo;
    }

    public boolean getHasDemo() {
        return hasDemo;
    }

    public void setHasDemo(boolean hasDemo) {
        this.hasDemo = hasDemo;
    }

    public Covers getCovers() {
        return covers;
    }

    public void setCovers(Covers covers) {
        this.covers = covers;
    }

    public ShopIssueInApp getIssueInApp() {
        return issueInApp;
    }

    public void setIssueInApp(ShopIssueInApp issueInApp) {
        this.issueInApp = issueInApp;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getProductId() {
        // Both levels are checked because a free issue has a null issueInApp and the in-app object
        // may lack its info. In either case the stored productId column is returned, and it may
        // itself be null.
        if (issueInApp != null && issueInApp.getIssueInAppInfo() != null) {
            return issueInApp.getIssueInAppInfo().getProductId();
        }
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public long getPubDateMillis() {
        // publishedAt wins whenever it is set, so the field is read only when it is null. For
        // example, "2024-05-01T12:00:00Z" gives 1714564800000, while an unreadable date gives 0
        // and the row is written with 0.
        return publishedAt != null ? DateUtils.getDateMillis(publishedAt) : pubDateMillis;
    }

    public void setPubDateMillis(long pubDateMillis) {
        this.pubDateMillis = pubDateMillis;
    }
}
