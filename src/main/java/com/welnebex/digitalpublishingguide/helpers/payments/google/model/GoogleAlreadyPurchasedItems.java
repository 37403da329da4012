/*
 * Result of ReactivePlayBilling's query for owned in-app items or subscriptions. The flag is true
 * with the returned purchase list when the response code is OK; otherwise it is false with no
 * list.
 */
package com.welnebex.digitalpublishingguide.helpers.payments.google.model;

import com.android.billingclient.api.Purchase;

import java.util.List;

public class GoogleAlreadyPurchasedItems {
    private List<Purchase> purchaseList;
    private boolean isSuccess;

    public GoogleAlreadyPurchasedItems(List<Purchase> purchaseList, boolean isSuccess) {
        this.purchaseList = purchaseList;
        this.isSuccess = isSuccess;
    }
    /**
     * Failure constructor; purchaseList stays null, so check isSuccess before reading it.
     */
    public GoogleAlreadyPurchasedItems(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public List<Purchase> getPurchaseList() {
        return purchaseList;
    }

    public void setPurchaseList(List<Purchase> purchaseList) {
        this.purchaseList = purchaseList;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }
}
