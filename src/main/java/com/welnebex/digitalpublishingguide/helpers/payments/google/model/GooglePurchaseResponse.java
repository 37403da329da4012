/*
 * Wraps what onPurchasesUpdated receives. With an OK code it carries only the first purchase of
 * the list; with any other code it carries just the code.
 */
package com.welnebex.digitalpublishingguide.helpers.payments.google.model;

import com.android.billingclient.api.Purchase;

public class GooglePurchaseResponse {
    private int responseCode;
    private Purchase purchasePayload;

    public GooglePurchaseResponse(int responseCode, Purchase purchasePayload) {
        this.responseCode = responseCode;
        this.purchasePayload = purchasePayload;
    }

    /**
     * Non-OK constructor; purchasePayload stays null here.
     */
    public GooglePurchaseResponse(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public Purchase getPurchasePayload() {
        return purchasePayload;
    }

}
