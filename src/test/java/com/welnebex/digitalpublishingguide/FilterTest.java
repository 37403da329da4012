/*
 * Robolectric tests that change the filter and sorting of MainActivity's issue grid and check
 * which issue ids the adapter then holds. The @Before method starts a stub backend and waits for
 * all eight issues and the filter button. Only then does it seed purchases and status rows through
 * the database. A test changes the choice either through the "filtering" dialog's radios and apply
 * text, or directly through changeMagazinesFiltering in applyAndWait. Both ways wait until the
 * adapter holds a different list object before reading it. expected rebuilds the right ids from
 * the constant lists, so every combination is checked against the same seeded data.
 */
package com.welnebex.digitalpublishingguide;

import static com.welnebex.digitalpublishingguide.AppTestSupport.saveStatus;
import static com.welnebex.digitalpublishingguide.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.welnebex.digitalpublishingguide.mainfeed.MainActivity;
import com.welnebex.digitalpublishingguide.mainfeed.issues_recyler.MagazineIssuesAdapter;
import com.welnebex.digitalpublishingguide.model.enums.FilterOptions;
import com.welnebex.digitalpublishingguide.model.enums.SortingOptions;
import com.welnebex.digitalpublishingguide.model.issues.shopissues.ShopIssue;
import com.welnebex.digitalpublishingguide.model.purchases.IssuePurchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubbackend.StubBackend;

/**
 * The issue grid's filter and sorting over the shipped issues, with 1005 and 1003 bought and 1006,
 * 1003 and 1001 (its preview) downloaded; 1005 and 1004 have status rows but nothing on disk. The
 * backend lists issues newest first, so DEFAULT (the order they were saved in) and
 * ALPHABET_INVERSE (pubDateMillis DESC) show the same order.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterTest {

    /**
     * Ids in the order the backend lists them. expected derives each filter's answer from this
     * list.
     */
    private static final List<String> NEWEST_FIRST =
            Arrays.asList("1008", "1007", "1006", "1005", "1004", "1003", "1002", "1001");
    private static final List<String> BOUGHT = Arrays.asList("1005", "1003");
    private static final List<String> DOWNLOADED = Arrays.asList("1006", "1003", "1001");

    private StubBackend backend;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launchWithBoughtAndDownloadedIssues() throws Exception {
        // Kept in a field so the recreation test can read the request log and the registered
        // customers.
        backend = AppTestSupport.startBackend();
        // The controller is kept because recreate must be called on it later.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The seeding below runs after this wait, so it lands only once the first load has
        // finished.
        waitUntil("the grid", () -> shownIds().size() == 8
                && activity.findViewById(R.id.filter_button).getVisibility() == View.VISIBLE);

        // The callback returns null because inRoom passes back the callback's value and there is
        // nothing to return here.
        AppTestSupport.inRoom(dao -> {
            for (String id : BOUGHT) {
                dao.addIssuePurchase(new IssuePurchase(id, "2025-01-01T00:00:00Z"));
            }
            return null;
        });
        // 1006 and 1003 get the same arguments, but 1001 gets a different second one. DOWNLOADED
        // lists all three, so the filter must count both forms as downloaded.
        saveStatus("1006", 2, 0, 0);
        saveStatus("1003", 2, 0, 0);
        saveStatus("1001", 0, 2, 0);
        // Status rows with nothing on disk: 1005 bought (45), 1004 after a Buy that failed (0)
        saveStatus("1005", 0, 0, 45);
        saveStatus("1004", 0, 0, 0);
    }

    @Test
    public void filterDialogAppliesTheCheckedFilterAndSorting() {
        // Nothing has been applied yet, so the dialog must open on ALL and DEFAULT.
        DialogFragment dialog = openFilterDialog();
        assertTrue(radio(dialog, R.id.all_filter).isChecked());
        assertTrue(radio(dialog, R.id.default_filter).isChecked());

        radio(dialog, R.id.bought_filter).performClick();
        radio(dialog, R.id.zalphabet_filter).performClick();
        // Apply installs a new list, so a change in identity from this reference shows that the
        // reload has finished.
        List<ShopIssue> before = adapter().getAllIssues();
        dialog.getDialog().findViewById(R.id.apply_filter_text_view).performClick();
        waitUntil("the filtered grid", () -> adapter().getAllIssues() != before);
        // Newest first among the bought ids, which is what expected gives for BOUGHT with
        // ALPHABET_INVERSE.
        assertEquals(Arrays.asList("1005", "1003"), shownIds());
        // Applying must also dismiss the dialog that is tagged "filtering".
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("filtering"));

        // Reopening the dialog shows the applied choice, so the activity has to keep it between
        // openings.
        dialog = openFilterDialog();
        assertTrue(radio(dialog, R.id.bought_filter).isChecked());
        assertTrue(radio(dialog, R.id.zalphabet_filter).isChecked());
    }

    @Test
    public void everyFilterShowsItsIssuesInEachSortingsOrder() {
        // Every FilterOptions value is crossed with three sortings, so each combination is checked
        // once.
        for (FilterOptions filter : FilterOptions.values()) {
            for (SortingOptions sorting : new SortingOptions[]{SortingOptions.DEFAULT,
                    SortingOptions.ALPHABET, SortingOptions.ALPHABET_INVERSE}) {
                // ALL with DEFAULT is what the grid shows after launch, so that pair is read
                // without applying anything.
                if (filter != FilterOptions.ALL || sorting != SortingOptions.DEFAULT) {
                    applyAndWait(filter, sorting);
                }
                List<String> expected = expected(filter, sorting);
                List<String> shown = shownIds();
                if (sorting == SortingOptions.DEFAULT) {
                    // No ORDER BY: SQLite returns IN() matches in key order, so only the set counts
                    Collections.sort(expected);
                    Collections.sort(shown);
                }
                // The message names the pair, so a failure shows which combination broke.
                assertEquals(filter + " " + sorting, expected, shown);
            }
        }
    }

    @Test
    public void backReturnsToAllAndDefaultBeforeLeaving() {
        applyAndWait(FilterOptions.DOWNLOADED, SortingOptions.ALPHABET);
        List<ShopIssue> before = adapter().getAllIssues();
        // With DOWNLOADED active, Back resets the grid to ALL and DEFAULT instead of leaving.
        activity.onBackPressed();
        waitUntil("the whole grid", () -> adapter().getAllIssues() != before);
        // Here DEFAULT is compared in exact order, not as a set.
        assertEquals(NEWEST_FIRST, shownIds());
        assertFalse(activity.isFinishing());

        // Only the filter counts: with ALL, a sorting other than DEFAULT does not hold Back
        applyAndWait(FilterOptions.ALL, SortingOptions.ALPHABET);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationRestoresFilterSortingAndListFromTheDatabase() {
        applyAndWait(FilterOptions.DOWNLOADED, SortingOptions.ALPHABET);
        // Counted before recreation, so the test can prove that restoring sends no new issues
        // request.
        int issueRequests = issueRequests();

        // recreate destroys the old instance, so the field must point at the new activity.
        activity = controller.recreate().get();
        waitUntil("the restored grid", () -> shownIds().size() == 3);
        assertEquals(Arrays.asList("1001", "1003", "1006"), shownIds());
        assertEquals(issueRequests, issueRequests());
        // The customer registered at the first launch stays the only one
        assertEquals(1, backend.customerIds().size());
        // States come back from the database too: all three downloaded, 1003 bought
        waitUntil("the bought mark", () -> cell(1).findViewById(R.id.issue_bought_mark).getVisibility() == View.VISIBLE);
        for (int i = 0; i < 3; i++) {
            assertEquals(View.VISIBLE, cell(i).findViewById(R.id.issue_downloaded_mark).getVisibility());
            // Only position 1, which is 1003, is bought, so only that cell shows the bought mark.
            assertEquals(i == 1 ? View.VISIBLE : View.GONE, cell(i).findViewById(R.id.issue_bought_mark).getVisibility());
        }
        DialogFragment dialog = openFilterDialog();
        assertTrue(radio(dialog, R.id.downloaded_filter).isChecked());
        assertTrue(radio(dialog, R.id.alphabet_filter).isChecked());
    }

    /**
     * ALPHABET reverses the list to oldest first, while DEFAULT and ALPHABET_INVERSE keep newest
     * first. The filter then removes ids: BOUGHT keeps 1005 and 1003, DOWNLOADED keeps 1006, 1003
     * and 1001, and TO_BUY drops 1005 and 1003 to leave six. Any other filter removes nothing. For
     * example, DOWNLOADED with ALPHABET gives [1001, 1003, 1006].
     */
    private static List<String> expected(FilterOptions filter, SortingOptions sorting) {
        List<String> order = new ArrayList<>(NEWEST_FIRST);
        if (sorting == SortingOptions.ALPHABET) {
            Collections.reverse(order);
        }
        order.removeIf(id -> filter == FilterOptions.BOUGHT && !BOUGHT.contains(id)
                || filter == FilterOptions.DOWNLOADED && !DOWNLOADED.contains(id)
                || filter == FilterOptions.TO_BUY && BOUGHT.contains(id));
        return order;
    }

    /**
     * Completion is detected only when the adapter holds a different list object from the one it
     * held before the call.
     */
    private void applyAndWait(FilterOptions filter, SortingOptions sorting) {
        List<ShopIssue> before = adapter().getAllIssues();
        activity.changeMagazinesFiltering(filter, sorting);
        waitUntil(filter + " " + sorting, () -> adapter().getAllIssues() != before);
    }

    /**
     * Counts every issues request, whatever its offset.
     */
    private int issueRequests() {
        int count = 0;
        for (String line : backend.requestLog()) {
            if (line.startsWith("GET /store/issues")) count++;
        }
        return count;
    }

    private DialogFragment openFilterDialog() {
        // The dialog may be added after the click returns, so the code polls the fragment manager
        // by tag.
        activity.findViewById(R.id.filter_button).performClick();
        waitUntil("the filter dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("filtering") != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("filtering");
    }

    /**
     * The radios belong to the dialog's own view tree, not the activity's.
     */
    private static RadioButton radio(DialogFragment dialog, int id) {
        Dialog shown = dialog.getDialog();
        return shown.findViewById(id);
    }

    /** The grid cell the adapter binds for a position. */
    private View cell(int position) {
        RecyclerView grid = activity.findViewById(R.id.main_recycler_view);
        RecyclerView.Adapter cells = grid.getAdapter();
        // Binding a fresh holder of view type 0 avoids depending on which children the
        // RecyclerView has laid out.
        RecyclerView.ViewHolder holder = cells.createViewHolder(grid, 0);
        cells.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private MagazineIssuesAdapter adapter() {
        return (MagazineIssuesAdapter) ((RecyclerView) activity.findViewById(R.id.main_recycler_view)).getAdapter();
    }

    /**
     * A null list gives an empty result, so the launch wait can poll before the adapter has its
     * first list.
     */
    private List<String> shownIds() {
        List<String> ids = new ArrayList<>();
        if (adapter().getAllIssues() != null) {
            for (ShopIssue issue : adapter().getAllIssues()) ids.add(issue.getId());
        }
        return ids;
    }
}
