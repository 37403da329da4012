/*
 * Callback to the subscription dialog's host, given the chosen product id.
 */
package com.welnebex.digitalpublishingguide.dialogs.listeners;

public interface SubscriptionDialogListener extends MainDialogListener {
    void buyOrChangeTheSubscription(String productId);
}
