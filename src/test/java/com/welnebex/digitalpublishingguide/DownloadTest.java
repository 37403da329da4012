/*
 * Drives MainActivity under Robolectric through downloading an issue. The flow opens an issue's
 * details, starts a full or preview download, feeds progress and completion through the shadowed
 * DownloadManager, and checks the stored status, the files on disk, the toasts and the buttons
 * shown. setUp restarts the backend replacement from AppTestSupport and registers free storage.
 * Each test then launches the activity itself, with or without the storage permissions, and
 * tearDown shuts that activity down. The SystemDownloadManager shadow makes queried cursors answer
 * getInt for the byte-count columns, as the device's cursor does.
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
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.welnebex.digitalpublishingguide.details.DetailsFragment;
import com.welnebex.digitalpublishingguide.mainfeed.MainActivity;
import com.welnebex.digitalpublishingguide.pdfactivity.PdfActivity;
import com.welnebex.digitalpublishingguide.utils.FileUtils;

import io.reactivex.subjects.PublishSubject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadTest.SystemDownloadManager.class)
public class DownloadTest {

    /**
     * The system's DownloadManager cursor answers getInt for every numeric column; Robolectric's
     * answers the byte counts only through getLong. This gives its rows the system's getInt.
     */
    @Implements(DownloadManager.class)
    public static class SystemDownloadManager extends ShadowDownloadManager {
        /**
         * Wraps every cursor Robolectric returns. The status column keeps its own getInt. Every
         * other column is read through getLong and narrowed to int, so after setBytesSoFar(500) a
         * getInt on the byte column gives 500.
         */
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            return new CursorWrapper(super.query(query)) {
                @Override
                public int getInt(int column) {
                    // Status is left alone because Robolectric already serves it through getInt.
                    // The narrowing cast would cut off counts above Integer.MAX_VALUE, which the
                    // sizes used here, such as 1000, never reach.
                    return column == getColumnIndex(DownloadManager.COLUMN_STATUS)
                            ? super.getInt(column) : (int) getLong(column);
                }
            };
        }
    }

    /**
     * The permission prompt's intent lists the requested permissions under this extra key, and
     * answerPermissions sends them back under the same key.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    /**
     * Set only by launch, while tearDown uses it unconditionally, so every test must call launch
     * before it ends.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Starts the backend replacement with its default data. A test that needs other data
        // starts it again with that data before it launches.
        AppTestSupport.startBackend();
        // Equal total, free and available block counts make the app's free-space check pass. The
        // space test clears them with ShadowStatFs.reset to see the refusal.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    @After
    public void tearDown() {
        // Stopping cancels the work the activity still runs (a restart pages the issues again),
        // so none of it lands in the next test's issue list
        controller.pause().stop().destroy();
    }

    /**
     * The grant happens before setup() creates, starts and resumes the activity, so with true the
     * app already holds both storage permissions. With false nothing is granted and the app has to
     * ask.
     */
    private void launch(boolean permitted) {
        if (permitted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void freeIssueDownloadsUnzipsAndOpens() throws Exception {
        launch(true);
        openDetails(activity, "1006");
        long id = startDownload(activity, "1006", R.string.detail_button_download, true);
        String folder = FileUtils.getParentFolder(activity);
        DownloadManager.Request request = shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(id);
        // The zip is saved in the app's parent folder, named after the issue id, here 1006.zip.
        assertEquals(folder + "1006.zip", shadowOf(request).getDestination().getPath());

        // The system reports half the bytes: the poller shows it on the grid item and the details bar
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        // 500 of 1000 bytes is half, so both the details bar and the grid cell's bar must reach
        // 50. waitUntil is needed because the bars update only after the app's poll reads the new
        // counts.
        shadowOf(request).setTotalSize(1000);
        shadowOf(request).setBytesSoFar(500);
        ProgressBar bar = activity.findViewById(R.id.progress_bar_detail);
        waitUntil("the progress", () -> bar.getProgress() == 50);
        RecyclerView grid = activity.findViewById(R.id.main_recycler_view);
        // Adapter position 2 is the grid cell this test expects for issue 1006.
        ProgressBar cellBar = grid.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.issue_download_progress);
        assertEquals(50, cellBar.getProgress());

        finishDownload(id, true);
        waitUntil("the Open button", () -> buttons(activity).contains(activity.getString(R.string.detail_button_open)));
        // After completion the full status reads 2, the zip has been unpacked to 1006.pdf and
        // deleted, and the stored path points at the pdf.
        assertEquals(2, status("1006").getFullStatusDownload());
        assertEquals(folder + "1006.pdf", status("1006").getPathFile());
        assertTrue(new File(folder + "1006.pdf").exists());
        assertFalse(new File(folder + "1006.zip").exists());
        assertEquals(activity.getString(R.string.download_completed, status("1006").getTitle()),
                ShadowToast.getTextOfLatestToast());

        click(activity, R.string.detail_button_open);
        // The reader starts some time after the click, so the test waits for the intent before
        // taking it. The intent carries the pdf path and the issue id as extras.
        waitUntil("the reader", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(PdfActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(folder + "1006.pdf", reader.getStringExtra("pathFile"));
        assertEquals("1006", reader.getStringExtra("id"));
    }

    @Test
    public void previewOfAnotherIssueOpensAndTheFullFileReplacesIt() throws Exception {
        // Restarts the backend with data built for issue 1007, on which both Preview and Download
        // are clicked.
        AppTestSupport.startBackend(AppTestSupport.dataWithFreeIssue("1007"));
        launch(true);
        String folder = FileUtils.getParentFolder(activity);
        openDetails(activity, "1007");
        long previewId = startDownload(activity, "1007", R.string.detail_button_preview, false);
        // A full download is asked for while the preview still runs. It is refused with the
        // preview-wait message and leaves the full status at 0.
        click(activity, R.string.detail_button_download);
        waitUntil("the wait message", () -> ShadowToast.showedToast(activity.getString(R.string.please_wait_for_preview_download)));
        assertEquals(0, status("1007").getFullStatusDownload());

        finishDownload(previewId, true);
        waitUntil("the preview", () -> status("1007").getPreviewStatusDownload() == 2);
        // While only the preview exists, the stored path points at the preview file.
        assertEquals(folder + "1007_preview.pdf", status("1007").getPathFile());
        click(activity, R.string.detail_button_preview);
        waitUntil("the reader", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(folder + "1007_preview.pdf", shadowOf(activity).getNextStartedActivity().getStringExtra("pathFile"));

        // Once the full download runs, the refusal works the other way: clicking Preview shows the
        // download-wait message.
        long fullId = startDownload(activity, "1007", R.string.detail_button_download, true);
        click(activity, R.string.detail_button_preview);
        waitUntil("the wait message", () -> ShadowToast.showedToast(activity.getString(R.string.please_wait_for_download)));
        finishDownload(fullId, true);
        // Completing the full file must leave Open as the only button, reset the preview status to
        // 0 and delete the preview pdf.
        waitUntil("the Open button", () -> buttons(activity).equals(
                Collections.singletonList(activity.getString(R.string.detail_button_open))));
        assertEquals(2, status("1007").getFullStatusDownload());
        assertEquals(0, status("1007").getPreviewStatusDownload());
        assertEquals(folder + "1007.pdf", status("1007").getPathFile());
        assertFalse(new File(folder + "1007_preview.pdf").exists());
    }

    @Test
    public void twoDownloadsFinishingTogetherBothComplete() throws Exception {
        launch(true);
        openDetails(activity, "1006");
        long full = startDownload(activity, "1006", R.string.detail_button_download, true);
        // The right arrow moves the details to the next issue, 1005, which offers a preview. A
        // second download is started there while the first still runs.
        activity.findViewById(R.id.details_right_arrow).performClick();
        waitUntil("the next issue", () -> buttons(activity).contains(activity.getString(R.string.detail_button_preview)));
        long preview = startDownload(activity, "1005", R.string.detail_button_preview, false);

        // Both completions are sent back to back, so the app handles two finished ids close
        // together. Each must still produce its own completed toast with its issue's title.
        finishDownload(full, true);
        finishDownload(preview, true);
        for (String id : new String[]{"1006", "1005"}) {
            String completed = activity.getString(R.string.download_completed, status(id).getTitle());
            waitUntil("the message for " + id, () -> ShadowToast.showedToast(completed));
        }
        assertEquals(2, status("1006").getFullStatusDownload());
        assertEquals(2, status("1005").getPreviewStatusDownload());
    }

    @Test
    public void failedVanishedOrBrokenDownloadEndsAtZeroWithOneInterruptedMessage() throws Exception {
        launch(true);
        openDetails(activity, "1006");
        // The title is written out literally, so the message is checked against the data the
        // backend serves.
        String interrupted = activity.getString(R.string.download_interrupted, "Free Special: Harbour Maps");
        // Three ways a full download can end without a file run in turn on the same issue. Each
        // round starts a new download, relying on the previous one having returned to status 0
        // with only the Download button.
        for (String end : new String[]{"failed", "vanished", "broken"}) {
            long id = startDownload(activity, "1006", R.string.detail_button_download, true);
            // Counting toasts before the ending lets the checks below prove that exactly one
            // message followed it.
            int toasts = ShadowToast.shownToastCount();
            if (end.equals("broken")) {
                // The system reports success, but the zip it saved can't be unpacked
                finishDownload(id, true, false);
            } else if (end.equals("vanished")) {
                // The user cancelled it in the system's list: DownloadManager no longer has the row
                activity.getSystemService(DownloadManager.class).remove(id);
                // With the row removed, the completion broadcast names an id that DownloadManager
                // can no longer find.
                activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            } else {
                finishDownload(id, false);
            }
            waitUntil("the message", () -> ShadowToast.shownToastCount() > toasts);
            // Waits a further 1.5 seconds after the first message, so a late duplicate would have
            // time to show before the count is checked.
            long settle = System.currentTimeMillis() + 1500;
            waitUntil("a second message", () -> System.currentTimeMillis() > settle);
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals(interrupted, ShadowToast.getTextOfLatestToast());
            assertEquals(0, status("1006").getFullStatusDownload());
            if (!end.equals("broken")) {
                // Nothing is taken out of what a failed download left
                assertFalse(new File(FileUtils.getParentFolder(activity) + "1006.pdf").exists());
            }
            // Each ending must restore the single Download button so that the next round can click
            // it.
            assertEquals(Collections.singletonList(activity.getString(R.string.detail_button_download)), buttons(activity));
        }
    }

    @Test
    public void spaceAndStoragePermissionsGateTheDownload() {
        // With the registered stats cleared there is no free space. The first click is refused
        // before any permission prompt, and the button stays enabled.
        ShadowStatFs.reset();
        launch(false);
        openDetails(activity, "1006");
        click(activity, R.string.detail_button_download);
        waitUntil("the space message", () -> ShadowToast.showedToast(activity.getString(R.string.not_enough_space)));
        assertTrue(downloadButton().isEnabled());

        // With space back, the click reaches the permission prompt. Denying it shows the
        // permission message and records no status for the issue.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        click(activity, R.string.detail_button_download);
        answerPermissions(PackageManager.PERMISSION_DENIED);
        waitUntil("the permission message", () -> ShadowToast.showedToast(activity.getString(R.string.please_permissions)));
        assertTrue(downloadButton().isEnabled());
        assertNull(status("1006"));

        // The user leaves and comes back, is asked again, allows it this time and the download starts
        controller.pause().stop().restart().start().resume();
        click(activity, R.string.detail_button_download);
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        waitUntil("the download", () -> status("1006") != null && status("1006").getFullStatusDownload() == 797);
    }

    /** Answers the system's permission prompt as the user would, for both storage permissions. */
    private void answerPermissions(int answer) {
        // The prompt is started for a result, so it is found among the activities started for a
        // result rather than the plain ones.
        waitUntil("the permission prompt", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The presenter listens on an io thread; a person answers long after it does
        DetailsFragment details = (DetailsFragment) activity.getSupportFragmentManager().findFragmentByTag("detailsFragment");
        // A PublishSubject delivers only to its current subscribers. Waiting until it has an
        // observer keeps the answer from being emitted before the presenter subscribes.
        waitUntil("the listener", () -> ((PublishSubject<?>) details.getPermissionPublishSubject()).hasObservers());
        String[] asked = prompt.getStringArrayExtra(NAMES);
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(asked));
        // The grant goes into the package manager before the result is delivered, so the app's own
        // permission check agrees with the answer. A denial grants nothing.
        if (answer == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        }
        // Shaped like the system's reply: the names asked, plus one result code per name, both set
        // to the same answer.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent().putExtra(NAMES, asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{answer, answer}));
    }

    /**
     * Picks the child of the button row at the index the Download label has in buttons(activity),
     * which relies on that list following the row's child order. Without a Download button,
     * indexOf gives -1 and getChildAt returns null.
     */
    private View downloadButton() {
        ViewGroup row = activity.findViewById(R.id.details_button_view_fragment);
        return row.getChildAt(buttons(activity).indexOf(activity.getString(R.string.detail_button_download)));
    }
}
