package com.welnebex.digitalpublishingguide.model.subs;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The store's subscriptions, one list per app store (keys as the stored platform types).
 */
public class DownloadedStoreSubscriptions {

    @Expose
    @SerializedName("google_play")
    private List<StoreSubscription> googleSubs;

    @Expose
    @SerializedName("amazon_appstore")
    private List<StoreSubscription> amazonAppStore;

    public List<StoreSubscription> getGoogleSubs() {
        return googleSubs;
    }

    public List<StoreSubscription> getAmazonAppStore() {
        return amazonAppStore;
    }
}
