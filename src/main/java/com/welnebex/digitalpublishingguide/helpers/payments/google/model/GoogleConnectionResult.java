/*
 * Connection outcome from connect(), true only when billing setup returns OK and false after a
 * failed setup or a disconnect.
 */
package com.welnebex.digitalpublishingguide.helpers.payments.google.model;

public class GoogleConnectionResult {
    private boolean isConnected;

    public GoogleConnectionResult(boolean isSuccess) {
        this.isConnected = isSuccess;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }
}
