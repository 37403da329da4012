/*
 * Robolectric tests for opening a downloaded issue in the PDF reader: how the reader is set up,
 * which page it resumes from, and what happens when the file is broken, missing, or belongs to an
 * issue that is no longer free. setUp starts the stub backend, registers free space on external
 * storage and grants the storage permissions, so downloads can complete. Each test downloads an
 * issue through its details screen using the shared AppTestSupport helpers, clicks Open, and
 * builds PdfActivity from the intent the app started. The reader's display options are read back
 * from the PDF view by reflection, and the saved page is read from app_preferences under the issue
 * id plus "pdf".
 */
package com.welnebex.digitalpublishingguide;

import static com.welnebex.digitalpublishingguide.AppTestSupport.buttons;
import static com.welnebex.digitalpublishingguide.AppTestSupport.click;
import static com.welnebex.digitalpublishingguide.AppTestSupport.finishDownload;
import static com.welnebex.digitalpublishingguide.AppTestSupport.openDetails;
import static com.welnebex.digitalpublishingguide.AppTestSupport.startDownload;
import static com.welnebex.digitalpublishingguide.AppTestSupport.status;
import static com.welnebex.digitalpublishingguide.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.welnebex.digitalpublishingguide.base.Config;
import com.welnebex.digitalpublishingguide.mainfeed.MainActivity;
import com.welnebex.digitalpublishingguide.pdfactivity.PdfActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /**
     * Kept so the tests can drive the main activity's lifecycle around the reader: pausing and
     * stopping it while the reader is up, and restarting it afterwards.
     */
    private ActivityController<MainActivity> main;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startBackend();
        // Registers free space for the external storage directory, so the download's space check
        // has figures to read.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // Granted up front, so the app's storage permission checks succeed during the download.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Covers the reader's options on a phone, the page kept after moving, the double-page layout
     * on a large landscape screen, and the details screen after returning from the reader.
     */
    @Test
    public void downloadedIssueOpensInTheReaderAndKeepsItsPage() throws Exception {
        String path = launchAndDownload("1006");
        PdfActivity reader = open();
        PDFView pdf = reader.findViewById(R.id.pdf_view);
        // The sample file has two pages; the count is only known once loading ends, so it is
        // polled.
        waitUntil("the document", () -> pdf.getPageCount() == 2);
        assertEquals(0, pdf.getCurrentPage());
        // The reader receives the same path that the status record holds, plus the configured
        // password, width fit and a spacing of 30.
        assertEquals(path, ((File) option(pdf, "file")).getPath());
        assertEquals(Config.PDF_PASS, option(pdf, "password"));
        assertEquals(FitPolicy.WIDTH, option(pdf, "pageFitPolicy"));
        assertEquals(30, option(pdf, "spacing"));
        // FLAG_SECURE keeps the page out of screenshots and the recent-apps thumbnails.
        assertTrue((reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        // Moving to page 1 saves it at once under "1006pdf", before the reader closes.
        pdf.jumpTo(1);
        assertEquals(1, activity.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).getInt("1006pdf", -1));
        reader.finish();

        // Reopened on a large screen in landscape: two pages side by side, from the kept page
        RuntimeEnvironment.setQualifiers("+sw600dp-land");
        // Built after the qualifier change, this reader sees a large landscape screen; it starts
        // from the kept page 1 with double-page fit and no spacing.
        PdfActivity reopened = open();
        // Paused and stopped only after the reader is built, matching the order the system uses
        // when the reader covers the main activity.
        main.pause().stop();
        PDFView again = reopened.findViewById(R.id.pdf_view);
        waitUntil("the document", () -> again.getPageCount() == 2);
        assertEquals(1, again.getCurrentPage());
        assertEquals(FitPolicy.DOUBLE_PAGE, option(again, "pageFitPolicy"));
        assertEquals(0, option(again, "spacing"));

        // Back from the reader while the first launch goes on: the next arrow shows the next issue.
        // The return's store check runs off the main thread; its answer is handled at the idle.
        reopened.finish();
        main.restart().start().resume();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // With 1006 shown in the details, the next arrow is expected to move to the issue titled
        // Salt and Smoke.
        activity.findViewById(R.id.details_right_arrow).performClick();
        waitUntil("the next issue", () -> ((TextView) activity.findViewById(R.id.detail_details_textview))
                .getText().toString().startsWith("Salt and Smoke"));
    }

    /**
     * A corrupt file makes the reader close with a message; a missing file is caught before any
     * reader starts, and the issue goes back to downloadable without its saved page.
     */
    @Test
    public void brokenOrMissingFileIsNotShown() throws Exception {
        String path = launchAndDownload("1006");
        // Overwrites the downloaded PDF in place, so the path still exists but the content cannot
        // be parsed.
        Files.write(new File(path).toPath(), "not a PDF".getBytes("UTF-8"));
        PdfActivity reader = open();
        // The reader finishes itself once loading fails; loading is asynchronous, so the finish is
        // polled.
        waitUntil("the reader to close", reader::isFinishing);
        assertEquals(activity.getString(R.string.cannot_open_document), ShadowToast.getTextOfLatestToast());

        // A page kept from an earlier reading; then the file disappears from the device
        activity.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).edit().putInt("1006pdf", 1).apply();
        assertTrue(new File(path).delete());
        click(activity, R.string.detail_button_open);
        waitUntil("the message", () -> ShadowToast.showedToast(activity.getString(R.string.please_download_it_again)));
        assertNull(status("1006"));
        assertFalse(activity.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).contains("1006pdf"));
        waitUntil("the Download button", () -> buttons(activity).equals(
                Collections.singletonList(activity.getString(R.string.detail_button_download))));
        // No reader intent is started for a missing file.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * A full file downloaded while the issue was free is deleted on Open after the issue becomes
     * paid and nobody has bought it.
     */
    @Test
    public void fullFileOfAnIssueNoLongerFreeIsDeletedAsLeftover() throws Exception {
        // This backend lists 1005 as free; the second start below uses the default data, where it
        // is not free.
        AppTestSupport.startBackend(AppTestSupport.dataWithFreeIssue("1005"));
        String path = launchAndDownload("1005");

        // The publisher makes the issue paid; the app is started again and nobody bought it
        main.pause().stop().destroy();
        AppTestSupport.startBackend();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        activity = main.get();
        openDetails(activity, "1005");
        click(activity, R.string.detail_button_open);
        waitUntil("the message", () -> ShadowToast.showedToast(activity.getString(R.string.leftover)));
        assertNull(status("1005"));
        // The file itself is removed from storage, not only its status record.
        assertFalse(new File(path).exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Launches the app, downloads the issue's full file through its details and returns its path. */
    private String launchAndDownload(String issueId) throws Exception {
        // setup creates, starts and resumes the activity before the details are opened.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        activity = main.get();
        openDetails(activity, issueId);
        finishDownload(startDownload(activity, issueId, R.string.detail_button_download, true), true);
        waitUntil("the Open button", () -> buttons(activity).contains(activity.getString(R.string.detail_button_open)));
        // The path is taken from the status record, the same value the reader is expected to
        // receive.
        return status(issueId).getPathFile();
    }

    /** Clicks Open in the details and starts the reader the app asked for. */
    private PdfActivity open() {
        click(activity, R.string.detail_button_open);
        // The reader is started asynchronously after the click, so the test peeks until an intent
        // is queued before taking it.
        waitUntil("the reader", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PdfActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the app's own intent, so the reader sees exactly the extras the app passed.
        return Robolectric.buildActivity(PdfActivity.class, intent).setup().get();
    }

    /** A display option the reader handed to the PDF view. */
    private static Object option(PDFView view, String name) throws Exception {
        // The options handed to PDFView are kept in its private field configurator; reading the
        // named field from it shows what the reader passed.
        Field configurator = PDFView.class.getDeclaredField("configurator");
        configurator.setAccessible(true);
        Object options = configurator.get(view);
        // getDeclaredField looks only at the options object's own class, so a renamed or inherited
        // field throws and fails the test.
        Field option = options.getClass().getDeclaredField(name);
        option.setAccessible(true);
        return option.get(options);
    }
}
