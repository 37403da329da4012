package com.welnebex.digitalpublishingguide.dialogs.listeners;

/**
 * Marker for a host activity of the app's dialogs. Each dialog casts it to its own listener.
 */
public interface MainDialogListener {
}
