/*
 * Stand-in for com.github.barteksc.pdfviewer.link.LinkHandler (PDF viewer), because no registry serves the modified fork of AndroidPdfViewer the app calls.
 * The stand-in renders no links, so nothing is ever handed to it.
 */
package com.github.barteksc.pdfviewer.link;

public interface LinkHandler {
}
