/*
 * Holds the settings of the store the app shows: its name and slug, social accounts, website,
 * feature switches, and the panel type with its static text. Gson fills it from server JSON,
 * parsing the panel type through PanelTypesTypeAdapter, and Room keeps it in the store table.
 * Every instance carries the same fixed id, so saving a newer copy targets the same row. Field
 * initializers act as defaults for any keys the JSON leaves out.
 */
package com.welnebex.digitalpublishingguide.model.shop;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.welnebex.digitalpublishingguide.model.enums.PanelTypes;

/**
 * Class is responsible for representing all entries regarding the data about the store
 */
@Entity(tableName = "store")
public class StoreInfo {

    // The store is one row under this fixed id; Gson keeps it because of the no-arg constructor.
    @PrimaryKey
    @NonNull
    private String id = "UID";

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("slug")
    private String slug;

    /**
     * If the JSON leaves this key out, this flag reads false, as do the other boolean flags that
     * have no initializer.
     */
    @Expose
    @SerializedName("is_active")
    private boolean isActive;

    @Expose
    @SerializedName("facebook_id")
    private String facebookID;

    @Expose
    @SerializedName("facebook_name")
    private String facebookName;

    @Expose
    @SerializedName("twitter_name")
    private String twitterName;

    @Expose
    @SerializedName("twitter_id")
    private String twitterID;

    @Expose
    @SerializedName("instagram_name")
    private String instagramName;

    @Expose
    @SerializedName("website_url")
    private String websiteUrl;

    /**
     * Like the other boolean switches, this is only stored and returned here; no logic in this
     * class reads it.
     */
    @Expose
    @SerializedName("rich_content_enabled")
    private boolean isRichContentEnabled;

    @Expose
    @SerializedName("payments_enabled")
    private boolean arePaymentsEnabled;

    /**
     * Starts true, so a store whose JSON has no android_enabled key still reports as enabled; only
     * an explicit false turns it off.
     */
    @Expose
    @SerializedName("android_enabled")
    private boolean androidEnabled = true;

    @Expose
    @SerializedName("panel_static")
    private String panelStaticText;

    // Panel type setting
    @Expose
    @JsonAdapter(value = PanelTypesTypeAdapter.class)
    @SerializedName("panel_type")
    private PanelTypes panelType;

    /**
     * Room also builds rows through this constructor and then sets each stored column, so the
     * initial id and androidEnabled values are only defaults until stored or parsed values replace
     * them.
     */
    public StoreInfo() {}

    @NonNull
    public String getId() {
        return id;
    }

    /**
     * Giving the object a different id makes Room treat it as a separate row from the fixed one
     * that the rest of the store data uses.
     */
    public void setId(@NonNull String id) {
        this.id = id;
    }

    public boolean isArePaymentsEnabled() {
        return arePaymentsEnabled;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return isActive;
    }

    public String getFacebookID() {
        return facebookID;
    }

    public String getTwitterID() {
        return twitterID;
    }

    public String getInstagramName() {
        return instagramName;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public boolean isRichContentEnabled() {
        return isRichContentEnabled;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public void setFacebookID(String facebookID) {
        this.facebookID = facebookID;
    }

    public void setTwitterID(String twitterID) {
        this.twitterID = twitterID;
    }

    public void setInstagramName(String instagramName) {
        this.instagramName = instagramName;
    }

    public void setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
    }

    public void setRichContentEnabled(boolean richContentEnabled) {
        isRichContentEnabled = richContentEnabled;
    }

    public void setArePaymentsEnabled(boolean arePaymentsEnabled) {
        this.arePaymentsEnabled = arePaymentsEnabled;
    }

    public String getSlug() {
        return slug;
    }

    public String getFacebookName() {
        return facebookName;
    }

    public String getTwitterName() {
        return twitterName;
    }

    /**
     * Checks is the store hidden from android
     *
     * @return true if the store should be shown on android
     */
    public boolean isAndroidEnabled() {
        return androidEnabled;
    }

    /**
     * Null when the parsed JSON had no panel_type key, because the field has no initializer, so
     * callers should expect null as well as EMPTY.
     */
    public PanelTypes getPanelType() {
        return panelType;
    }

    public String getPanelStaticText() {
        return panelStaticText;
    }

    public void setAndroidEnabled(boolean androidEnabled) {
        this.androidEnabled = androidEnabled;
    }

    public void setFacebookName(String facebookName) {
        this.facebookName = facebookName;
    }

    public void setTwitterName(String twitterName) {
        this.twitterName = twitterName;
    }

    public void setPanelType(PanelTypes panelType) {
        this.panelType = panelType;
    }

    public void setPanelStaticText(String panelStaticText) {
        this.panelStaticText = panelStaticText;
    }
}
