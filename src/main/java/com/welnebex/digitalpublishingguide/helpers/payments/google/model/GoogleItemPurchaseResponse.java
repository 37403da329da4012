package com.welnebex.digitalpublishingguide.helpers.payments.google.model;

/**
 * The response code of launchBillingFlow: whether the purchase screen opened, not how the purchase
 * ended.
 */
public class GoogleItemPurchaseResponse {
    private int responseCode;

    public GoogleItemPurchaseResponse(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
