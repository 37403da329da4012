/*
 * Pairs one SKU type with the Play purchases found for it, so in-app and subscription purchases
 * can be handled apart. Both values are fixed when the object is built.
 */
package com.welnebex.digitalpublishingguide.helpers.payments.google.model;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * The Play purchases of one SKU type (BillingClient.SkuType.INAPP or SUBS).
 */
public class RestoreItems {
    private String type;
    private List<Purchase> purchasesList;

    public RestoreItems(String type, List<Purchase> purchasesList) {
        this.type = type;
        this.purchasesList = purchasesList;
    }

    public String getType() {
        return type;
    }

    public List<Purchase> getPurchasesList() {
        return purchasesList;
    }
}
