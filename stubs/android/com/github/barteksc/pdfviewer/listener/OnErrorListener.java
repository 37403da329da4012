/*
 * Stand-in for com.github.barteksc.pdfviewer.listener.OnErrorListener (PDF viewer), because no registry serves the modified fork of AndroidPdfViewer the app calls.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {

    /**
     * Called when the document cannot be opened.
     */
    void onError(Throwable t);
}
