package com.welnebex.digitalpublishingguide.model.issues.shopissues;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of the store's issues. The storeissuesinfo table keeps it as a single row under id
 * "UID" with only the total; the issues themselves live in storeissues.
 */
@Entity(tableName = "storeissuesinfo")
public class ShopIssuesInfo {

    /**
     * Not sent by the server. The initializer survives Gson because of the no-arg constructor.
     */
    @PrimaryKey
    @NonNull
    private String id = "UID";

    /**
     * Number of issues over all pages.
     */
    @Expose
    @SerializedName("total")
    private int total;

    @Ignore
    @Expose
    @SerializedName("issues")
    private List<ShopIssue> issues;

    public ShopIssuesInfo() {}

    @NonNull
    public String getId() {
        return id;
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<ShopIssue> getIssues() {
        return issues;
    }

    public void setIssues(List<ShopIssue> issues) {
        this.issues = issues;
    }
}
