/*
 * Callback to a delete dialog's host, given the id the dialog was for.
 */
package com.welnebex.digitalpublishingguide.dialogs.listeners;

public interface DeleteDialogListener extends MainDialogListener {
    void onDeleteDialogClick(String id);
}
