package com.welnebex.digitalpublishingguide.model.purchases;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The customer's purchases. Neither list is ever null (missing or null in the JSON, or passed as
 * null, reads as empty), because Room's insert of a null list would throw.
 */
public class UserPurchases {

    @Expose
    @SerializedName("issue_purchases")
    private List<IssuePurchase> issuePurchases = new ArrayList<>();

    @Expose
    @SerializedName("subscription_purchases")
    private List<SubscriptionPurchase> subscriptionPurchases = new ArrayList<>();

    public UserPurchases() {}

    public UserPurchases(List<IssuePurchase> issuePurchases,
                         List<SubscriptionPurchase> subscriptionPurchases) {
        this.issuePurchases = issuePurchases;
        this.subscriptionPurchases = subscriptionPurchases;
    }

    public List<IssuePurchase> getIssuePurchases() {
        if (issuePurchases == null) {
            issuePurchases = new ArrayList<>();
        }
        return issuePurchases;
    }

    public List<SubscriptionPurchase> getSubscriptionPurchases() {
        if (subscriptionPurchases == null) {
            subscriptionPurchases = new ArrayList<>();
        }
        return subscriptionPurchases;
    }

    public void setSubscriptionPurchases(List<SubscriptionPurchase> subscriptionPurchases) {
        this.subscriptionPurchases = subscriptionPurchases;
    }
}
