/*
 * Abstract activity base that satisfies BaseView with empty or null defaults and declares loadPDF,
 * the callback PdfPresenter uses to hand over render settings.
 */
package com.welnebex.digitalpublishingguide.pdfactivity;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.welnebex.digitalpublishingguide.base.basics.BaseView;

import java.io.File;

public abstract class PdfView extends AppCompatActivity implements BaseView {

    @Override
    public void showToast(int stringFromResource) {

    }

    @Override
    public void showAlert(int messageToShow, int title, boolean refresh) {

    }

    /**
     * PdfPresenter reads resources from this context, so a view used with it must override this;
     * PdfActivity returns itself.
     */
    @Override
    public Context getPresenterContext() {
        return null;
    }

    @Override
    public String getStringFromResource(int rInt) {
        return null;
    }

    public void closePdfActivity() {
    }

    abstract void loadPDF(int pageNumber, File file, String id, boolean richContent, int spacing, String password, FitPolicy fitPolicy, boolean isLayoutRTL , boolean defaultPage);
}
