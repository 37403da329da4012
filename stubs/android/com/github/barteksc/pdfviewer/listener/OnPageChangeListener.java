/*
 * Stand-in for com.github.barteksc.pdfviewer.listener.OnPageChangeListener (PDF viewer), because no registry serves the modified fork of AndroidPdfViewer the app calls.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {

    /**
     * @param page      the page now shown, counted from 0
     * @param pageCount the number of pages of the document
     */
    void onPageChanged(int page, int pageCount);
}
