/*
 * Full-screen reader for a downloaded PDF. On creation it reads the issue id and file path from
 * the intent, builds a PdfPresenter over the Room DAO and shared preferences, and asks it to
 * start; the presenter later calls loadPDF back with page, layout and password settings. The
 * window is kept secure unless protection is disabled, and the system bars are hidden again two
 * seconds after they reappear. Page changes are saved through the presenter so the reader resumes
 * on the last page viewed.
 */
package com.welnebex.digitalpublishingguide.pdfactivity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.link.DefaultLinkHandler;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.welnebex.digitalpublishingguide.R;
import com.welnebex.digitalpublishingguide.helpers.SharedPreferencesHelper;
import com.welnebex.digitalpublishingguide.helpers.repository.RepositoryContainer;
import com.welnebex.digitalpublishingguide.helpers.room.JengaRoomDatabase;
import com.welnebex.digitalpublishingguide.utils.AppUtils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class PdfActivity extends PdfView {

    public static final String PATH_FILE_EXTRA = "pathFile";
    public static final String ID_EXTRA = "id";
    public static final String PDF_KEY_PATH = "pdf";

    private PdfPresenter pdfPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);
        setSystemUiVisibilityListener();
        // The preference key is the id extra plus "pdf", so "42" becomes "42pdf"; with no id
        // extra, Java string concatenation yields "nullpdf".
        String id = getIntent().getStringExtra(ID_EXTRA) + PDF_KEY_PATH;
        String pathFile = getIntent().getStringExtra(PATH_FILE_EXTRA);

        pdfPresenter = new PdfPresenter(this, new RepositoryContainer(JengaRoomDatabase.getDatabase(getApplicationContext()).jengaDao(), null, new SharedPreferencesHelper(this)));
        pdfPresenter.initPdf(id, pathFile);
    }

    private void setSystemUiVisibilityListener(){
        // FLAG_SECURE blocks screenshots and screen recording of the document unless the app
        // configuration turns protection off.
        if(!AppUtils.disableScreenshotProtection()){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> {
            // When the bars become visible, for example after a tap, a timer hides them again
            // after 2000 ms; the timer runs off the main thread, so the window change is posted
            // back with runOnUiThread.
            if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(() -> hideSystemUI());
                    }
                }, 2000);
            }
        });
    }

    @Override
    public void loadPDF(int pageNumber, File file, final String id, boolean richContent, int spacing, String password, FitPolicy fitPolicy, boolean isLayoutRTL, boolean defineDefaultPage) {
        PDFView pdfView = findViewById(R.id.pdf_view);

        // Each page change writes the current page under id, and any load error closes the reader
        // with a message.
        pdfView
                .fromFile(file)
                .pageFitPolicy(fitPolicy)
                .defaultPage(pageNumber)
                .defineDefaultPage(defineDefaultPage)
                .richContent(richContent)
                .swipeHorizontal(true)
                .enableDoubletap(true)
                .enableAntialiasing(true)
                .spacing(spacing)
                .password(password)
                .scrollHandle(new DefaultScrollHandle(this, fitPolicy))
                .onPageChange((page, pageCount) -> pdfPresenter.setPageNumber(id, page))
                .enableAnnotationRendering(true)
                .linkHandler(new DefaultLinkHandler(pdfView))
                .onError((t)-> closePdfActivity())
                .reverse(isLayoutRTL)
                .load();
    }


    @Override
    public void closePdfActivity() {
        // Reached both from the viewer's load error and from the presenter when the store query
        // fails.
        finish();
        Toast.makeText(this, R.string.cannot_open_document, Toast.LENGTH_SHORT).show();
    }

    @Override
    public String getStringFromResource(int rInt) {
        return getString(rInt);
    }

    private void hideSystemUI() {
        // Also keeps the screen on while reading; this runs from onResume and from the delayed
        // timer.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposes the pending store query so its result cannot reach a destroyed activity. A
        // stopped reader keeps it, since nothing starts the load again.
        pdfPresenter.onStop();
    }

    @Override
    public Context getPresenterContext() {
        return this;
    }
}
