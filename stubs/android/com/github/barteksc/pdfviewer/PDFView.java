/*
 * Stand-in for com.github.barteksc.pdfviewer.PDFView (PDF viewer), because no registry serves
 * the modified fork of AndroidPdfViewer the app calls.
 * It renders nothing: it opens the document for its page count (android.graphics.pdf.PdfRenderer),
 * keeps a current page, reports every page change to the onPageChange listener, and draws a plain
 * background. A horizontal (or, without swipeHorizontal, vertical) fling moves one page.
 * Where the platform renderer cannot run (a JVM test host), the page count is read from the
 * page objects written in the file.
 * The fork's display options (fit policy, spacing, rich content, reverse, password, ...) are only
 * stored. PdfRenderer cannot open password-protected files, so those end in onError.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.barteksc.pdfviewer.link.LinkHandler;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.ScrollHandle;
import com.github.barteksc.pdfviewer.util.FitPolicy;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {

    private static final String PDF_HEADER = "%PDF-";
    /**
     * "/Type /Page" but not "/Type /Pages".
     */
    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private Configurator configurator;
    private int pageCount;
    private int currentPage;
    private final GestureDetector gestureDetector;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (configurator == null || pageCount == 0) return false;
                boolean horizontal = configurator.swipeHorizontal;
                float velocity = horizontal ? velocityX : velocityY;
                float across = horizontal ? velocityY : velocityX;
                if (Math.abs(velocity) <= Math.abs(across)) return false;
                // Swiping towards the start of the axis shows the next page.
                jumpTo(velocity < 0 ? currentPage + 1 : currentPage - 1);
                return true;
            }
        });
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /**
     * Shows the given page (clamped to the document) and reports it to the onPageChange
     * listener. Does nothing before a document has been loaded.
     */
    public void jumpTo(int page) {
        if (configurator == null || pageCount == 0) return;
        currentPage = Math.max(0, Math.min(pageCount - 1, page));
        invalidate();
        if (configurator.onPageChangeListener != null) {
            configurator.onPageChangeListener.onPageChanged(currentPage, pageCount);
        }
    }

    /**
     * The page shown, counted from 0.
     */
    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * The number of pages of the loaded document, 0 before loading.
     */
    public int getPageCount() {
        return pageCount;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getBackground() == null) {
            canvas.drawColor(Color.WHITE);
        }
        super.onDraw(canvas);
    }

    private void load(Configurator configurator) {
        this.configurator = null;
        pageCount = 0;
        currentPage = 0;
        int count;
        try {
            count = countPages(configurator.file);
        } catch (Throwable t) {
            invalidate();
            if (configurator.onErrorListener != null) {
                configurator.onErrorListener.onError(t);
            }
            return;
        }
        this.configurator = configurator;
        pageCount = count;
        // defineDefaultPage(true): no position is stored, so the viewer picks its own default
        // page, the first one. Otherwise the page given to defaultPage is used.
        jumpTo(configurator.defineDefaultPage ? 0 : configurator.defaultPage);
    }

    private static int countPages(File file) throws Exception {
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        try {
            PdfRenderer renderer;
            try {
                renderer = new PdfRenderer(descriptor);
            } catch (LinkageError platformRendererMissing) {
                // The platform renderer cannot run here (no native PDF library, as on a JVM test
                // host), so the page objects are counted from the file itself.
                return countPageObjects(file);
            }
            try {
                return renderer.getPageCount();
            } finally {
                renderer.close();
            }
        } finally {
            descriptor.close();
        }
    }

    /**
     * Counts the page objects written in plain text. Pages kept only inside compressed object
     * streams are not seen, and a file with none found is refused.
     */
    private static int countPageObjects(File file) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        DataInputStream input = new DataInputStream(new FileInputStream(file));
        try {
            input.readFully(bytes);
        } finally {
            input.close();
        }
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        if (!text.startsWith(PDF_HEADER)) {
            throw new IOException("not a PDF file: " + file);
        }
        Matcher matcher = PAGE_OBJECT.matcher(text);
        int pages = 0;
        while (matcher.find()) {
            pages++;
        }
        if (pages == 0) {
            throw new IOException("no pages found in " + file);
        }
        return pages;
    }

    public class Configurator {

        private final File file;
        private FitPolicy pageFitPolicy = FitPolicy.WIDTH;
        private int defaultPage = 0;
        private boolean defineDefaultPage = false;
        private boolean richContent = false;
        private boolean swipeHorizontal = false;
        private boolean enableDoubletap = true;
        private boolean enableAntialiasing = true;
        private int spacing = 0;
        private String password;
        private ScrollHandle scrollHandle;
        private OnPageChangeListener onPageChangeListener;
        private boolean enableAnnotationRendering = false;
        private LinkHandler linkHandler;
        private OnErrorListener onErrorListener;
        private boolean reverse = false;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator pageFitPolicy(FitPolicy pageFitPolicy) {
            this.pageFitPolicy = pageFitPolicy;
            return this;
        }

        /**
         * The page to start at, counted from 0; used unless defineDefaultPage(true).
         */
        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        /**
         * True lets the viewer choose the start page itself (the first page) instead of the one
         * given to defaultPage.
         */
        public Configurator defineDefaultPage(boolean defineDefaultPage) {
            this.defineDefaultPage = defineDefaultPage;
            return this;
        }

        public Configurator richContent(boolean richContent) {
            this.richContent = richContent;
            return this;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            this.swipeHorizontal = swipeHorizontal;
            return this;
        }

        public Configurator enableDoubletap(boolean enableDoubletap) {
            this.enableDoubletap = enableDoubletap;
            return this;
        }

        public Configurator enableAntialiasing(boolean enableAntialiasing) {
            this.enableAntialiasing = enableAntialiasing;
            return this;
        }

        public Configurator spacing(int spacing) {
            this.spacing = spacing;
            return this;
        }

        public Configurator password(String password) {
            this.password = password;
            return this;
        }

        public Configurator scrollHandle(ScrollHandle scrollHandle) {
            this.scrollHandle = scrollHandle;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
            this.onPageChangeListener = onPageChangeListener;
            return this;
        }

        public Configurator enableAnnotationRendering(boolean enableAnnotationRendering) {
            this.enableAnnotationRendering = enableAnnotationRendering;
            return this;
        }

        public Configurator linkHandler(LinkHandler linkHandler) {
            this.linkHandler = linkHandler;
            return this;
        }

        public Configurator onError(OnErrorListener onErrorListener) {
            this.onErrorListener = onErrorListener;
            return this;
        }

        public Configurator reverse(boolean reverse) {
            this.reverse = reverse;
            return this;
        }

        /**
         * Opens the document and shows the start page; the onPageChange listener is told the
         * start page, or the onError listener why the file could not be opened.
         */
        public void load() {
            PDFView.this.load(this);
        }
    }
}
