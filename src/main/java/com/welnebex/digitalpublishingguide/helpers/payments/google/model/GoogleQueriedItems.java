/*
 * Result of a SKU details query for in-app items or subscriptions. An OK response yields true with
 * the returned details list, and any other response yields false.
 */
package com.welnebex.digitalpublishingguide.helpers.payments.google.model;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

public class GoogleQueriedItems {
    private boolean isSuccess;
    private List<SkuDetails> items;

    public GoogleQueriedItems(boolean isSuccess, List<SkuDetails> items) {
        this.isSuccess = isSuccess;
        this.items = items;
    }

    /**
     * Failure constructor; items stays null, so getItems returns null unless setItems is called
     * later.
     */
    public GoogleQueriedItems(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }

    public List<SkuDetails> getItems() {
        return items;
    }

    public void setItems(List<SkuDetails> items) {
        this.items = items;
    }
}
