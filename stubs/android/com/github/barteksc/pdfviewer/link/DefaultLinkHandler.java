/*
 * Stand-in for com.github.barteksc.pdfviewer.link.DefaultLinkHandler (PDF viewer), because no registry serves the modified fork of AndroidPdfViewer the app calls.
 */
package com.github.barteksc.pdfviewer.link;

import com.github.barteksc.pdfviewer.PDFView;

public class DefaultLinkHandler implements LinkHandler {

    private final PDFView pdfView;

    public DefaultLinkHandler(PDFView pdfView) {
        this.pdfView = pdfView;
    }
}
