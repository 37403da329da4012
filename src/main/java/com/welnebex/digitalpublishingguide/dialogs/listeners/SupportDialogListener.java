/*
 * Callbacks to the support dialog's host: restoring purchases and sending support email.
 */
package com.welnebex.digitalpublishingguide.dialogs.listeners;

public interface SupportDialogListener extends MainDialogListener {
    void restorePurchasesOnUserDemand();

    void sendSupportEmail();
}
