/*
 * Stand-in for com.github.barteksc.pdfviewer.util.FitPolicy (PDF viewer), because no registry serves the modified fork of AndroidPdfViewer the app calls.
 */
package com.github.barteksc.pdfviewer.util;

public enum FitPolicy {
    WIDTH, HEIGHT, BOTH, DOUBLE_PAGE
}
