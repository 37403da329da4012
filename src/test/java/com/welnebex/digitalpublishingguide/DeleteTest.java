/*
 * Robolectric tests of deleting an issue's downloaded file, either from a long press on a grid
 * cell or from the details' delete button. Each test starts the backend replacement, which also
 * resets the app's statics. It seeds a Room status row with saveStatus, launches MainActivity,
 * drives the delete dialog tagged deleteClassObjects, and checks the PDF on disk, the status row,
 * the toast and the views. A status of 2 stands for a downloaded file and 797 for one still
 * downloading, as saveStatus and startDownload treat them.
 */
package com.welnebex.digitalpublishingguide;

import static com.welnebex.digitalpublishingguide.AppTestSupport.inRoom;
import static com.welnebex.digitalpublishingguide.AppTestSupport.saveStatus;
import static com.welnebex.digitalpublishingguide.AppTestSupport.status;
import static com.welnebex.digitalpublishingguide.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.welnebex.digitalpublishingguide.mainfeed.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DeleteTest {

    /**
     * The toast a successful deletion ends with; the tests wait on it before checking the disk and
     * Room.
     */
    private static final String DELETED = "The issue was deleted.";
    /**
     * Set by launch() and read by the helpers below.
     */
    private MainActivity activity;
    private RecyclerView grid;

    @Before
    public void setUp() throws Exception {
        // A fresh backend per test also clears the Room singleton and DataManager, so rows saved
        // by one test never reach the next.
        AppTestSupport.startBackend();
    }

    @Test
    public void longPressAndYesDeleteADownloadedIssue() throws Exception {
        // Issue 1008 with its full PDF on disk; the returned row's pathFile is the file that must
        // vanish.
        File pdf = new File(saveStatus("1008", 2, 0, 0).getPathFile());
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
        // An int stored under the issue id in app_preferences; the deletion must drop this key
        // too, as the last checks show.
        prefs.edit().putInt("1008", 3).commit();
        launch();
        assertTrue(item(0).findViewById(R.id.issue_downloaded_mark).isShown());

        // performLongClick returns true only when a listener handled it; here it opens the dialog
        // rather than deleting at once.
        assertTrue(item(0).performLongClick());
        assertEquals("Do you want to delete \"Spring Tides\" from this device?", dialogText());
        dialog().getView().findViewById(R.id.yes_delete).performClick();

        // The toast marks the end of the deletion; only after it are the file, the row and the key
        // checked.
        waitUntil("the deletion", () -> DELETED.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(dialog());
        assertFalse(pdf.exists());
        assertNull(status("1008"));
        assertFalse(prefs.contains("1008"));
        // The cell's mark changes only after the grid rebinds, hence a wait rather than an assert.
        waitUntil("the grid item", () -> !item(0).findViewById(R.id.issue_downloaded_mark).isShown());
    }

    @Test
    public void thePreviewIsDeletedFromTheDetailsAfterANo() throws Exception {
        // Only the preview is on disk (preview status 2), so the dialog names the preview.
        File pdf = new File(saveStatus("1008", 0, 2, 0).getPathFile());
        launch();
        item(0).performClick();
        waitUntil("the delete button", () -> activity.findViewById(R.id.delete_button).isShown());

        activity.findViewById(R.id.delete_button).performClick();
        waitUntil("the dialog", () -> dialog() != null);
        assertEquals("Do you want to delete the preview of \"Spring Tides\" from this device?",
                dialogText());
        // No closes the dialog and leaves both the file and the row in place.
        dialog().getView().findViewById(R.id.no_delete).performClick();
        waitUntil("no dialog", () -> dialog() == null);
        assertTrue(pdf.exists());
        assertNotNull(status("1008"));

        // The same button still works after a No, and this time Yes deletes.
        activity.findViewById(R.id.delete_button).performClick();
        waitUntil("the dialog", () -> dialog() != null);
        dialog().getView().findViewById(R.id.yes_delete).performClick();
        waitUntil("the details to refresh", () -> !activity.findViewById(R.id.delete_button).isShown()
                && DELETED.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(pdf.exists());
        assertNull(status("1008"));
        // With the preview gone, the details show two buttons again, the second being Preview.
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.details_button_view_fragment)).getChildCount());
        assertEquals("Preview", ((TextView) ((ViewGroup) activity.findViewById(
                R.id.details_button_view_fragment)).getChildAt(1)).getText().toString());
    }

    @Test
    public void deleteIsRefusedWhileDownloadingAndNotOfferedWithNothingOnDisk() throws Exception {
        // The full file is downloading (797) while the preview is on disk, so the cell has a file
        // but deletion must be refused.
        File pdf = new File(saveStatus("1008", 797, 2, 0).getPathFile());
        launch();
        assertTrue(item(0).performLongClick());
        // The refusal is a toast, and the long press still counts as handled.
        assertEquals("Please wait until the download has finished.", ShadowToast.getTextOfLatestToast());
        // The second cell has no status row, so its long press is not handled at all.
        assertFalse(item(1).performLongClick());
        // One pass of the main looper lets any posted dialog appear before asserting that there is
        // none.
        waitUntil("dialogs", () -> true);
        assertNull(dialog());

        item(0).performClick();
        waitUntil("the delete button", () -> activity.findViewById(R.id.delete_button).isShown());
        // Clears the earlier toast so the wait below can only see a new one.
        ShadowToast.reset();
        activity.findViewById(R.id.delete_button).performClick();
        waitUntil("the refusal", () -> "Please wait until the download has finished."
                .equals(ShadowToast.getTextOfLatestToast()));
        assertNull(dialog());
        assertTrue(pdf.exists());

        // The next issue has nothing on disk, so moving to it hides the delete button.
        activity.findViewById(R.id.details_right_arrow).performClick();
        waitUntil("the next issue", () -> "The Net Menders".equals(
                ((TextView) activity.findViewById(R.id.issue_title)).getText().toString()));
        assertFalse(activity.findViewById(R.id.delete_button).isShown());
    }

    @Test
    public void underTheDownloadedFilterDeletingClosesTheDetailsAndEmptiesTheGrid() throws Exception {
        // 1005 is the only issue with a file, so the Downloaded filter leaves a single cell.
        File pdf = new File(saveStatus("1005", 2, 0, 0).getPathFile());
        launch();
        activity.findViewById(R.id.filter_button).performClick();
        waitUntil("the filter dialog", () -> filterDialog() != null);
        View filters = filterDialog().getView();
        filters.findViewById(R.id.downloaded_filter).performClick();
        filters.findViewById(R.id.apply_filter_text_view).performClick();
        waitUntil("the downloaded issue alone", () -> grid.getAdapter().getItemCount() == 1);

        item(0).performClick();
        waitUntil("the details", () -> activity.findViewById(R.id.delete_button).isShown());
        // A one-issue list has no neighbour, so both arrows stay hidden.
        assertFalse(activity.findViewById(R.id.details_left_arrow).isShown());
        assertFalse(activity.findViewById(R.id.details_right_arrow).isShown());
        activity.findViewById(R.id.delete_button).performClick();
        waitUntil("the dialog", () -> dialog() != null);
        dialog().getView().findViewById(R.id.yes_delete).performClick();

        // Deleting the last filtered issue removes the details fragment and empties the grid; the
        // filter button shows again once the grid is back.
        waitUntil("the details to close", () -> !activity.getSupportFragmentManager()
                .findFragmentByTag("detailsFragment").isAdded() && grid.getAdapter().getItemCount() == 0);
        assertEquals(DELETED, ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.filter_button).isShown());
        assertFalse(pdf.exists());
    }

    private void launch() {
        // setup() runs create through resume; eight cells is the shipped data's issue count.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        grid = activity.findViewById(R.id.main_recycler_view);
        waitUntil("the grid", () -> grid.getAdapter().getItemCount() == 8);
    }

    private View item(int position) {
        // The holder is null for a position that is not laid out, so the tests only use cells
        // visible after launch.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private Fragment dialog() {
        return activity.getSupportFragmentManager().findFragmentByTag("deleteClassObjects");
    }

    private Fragment filterDialog() {
        return activity.getSupportFragmentManager().findFragmentByTag("filtering");
    }

    private String dialogText() {
        // The fragment can be found by tag before it has a view, so the wait checks for both.
        waitUntil("the dialog", () -> dialog() != null && dialog().getView() != null);
        return ((TextView) dialog().getView().findViewById(R.id.delete_message)).getText().toString();
    }
}
