/*
 * Stand-in for com.github.barteksc.pdfviewer.scroll.ScrollHandle (PDF viewer), because no registry serves the modified fork of AndroidPdfViewer the app calls.
 * The stand-in shows no scroll handle, so nothing is ever asked of it.
 */
package com.github.barteksc.pdfviewer.scroll;

public interface ScrollHandle {
}
