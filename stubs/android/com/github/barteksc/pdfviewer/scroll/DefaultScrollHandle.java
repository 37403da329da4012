/*
 * Stand-in for com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle (PDF viewer), because no registry serves the modified fork of AndroidPdfViewer the app calls.
 */
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;

import com.github.barteksc.pdfviewer.util.FitPolicy;

public class DefaultScrollHandle implements ScrollHandle {

    private final Context context;
    private final FitPolicy fitPolicy;

    public DefaultScrollHandle(Context context, FitPolicy fitPolicy) {
        this.context = context;
        this.fitPolicy = fitPolicy;
    }
}
