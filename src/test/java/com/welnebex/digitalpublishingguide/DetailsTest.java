/*
 * Robolectric tests of the details screen opened from the main grid. They cover its texts, cover,
 * buttons and marks for each state an issue can be in, and the arrows and horizontal swipes that
 * move between issues. They also cover sharing, going back to the grid, and the screen closing
 * itself when the opened issue can't be shown. Each test starts the backend replacement, may seed
 * Room rows, launches MainActivity and waits for eight issues, then opens a cell and waits for the
 * issue title through shows before asserting.
 */
package com.welnebex.digitalpublishingguide;

import static com.welnebex.digitalpublishingguide.AppTestSupport.inRoom;
import static com.welnebex.digitalpublishingguide.AppTestSupport.saveStatus;
import static com.welnebex.digitalpublishingguide.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.welnebex.digitalpublishingguide.mainfeed.MainActivity;
import com.welnebex.digitalpublishingguide.model.purchases.IssuePurchase;
import com.welnebex.digitalpublishingguide.model.subs.StoreSubscription;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest {

    /**
     * Set by launch() and used by every helper.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Restarts the backend and resets the app's statics and the Room singleton, so each test
        // sees only the rows it seeds itself.
        AppTestSupport.startBackend();
    }

    @Test
    public void anIssueOpensWithItsDetailsMovesOnSharesAndGoesBack() {
        launch();
        open(0, "Spring Tides");
        // While the details show, share takes the filter button's place; an issue with nothing on
        // disk has no delete button.
        assertVisible(true, R.id.share_button);
        assertVisible(false, R.id.filter_button);
        assertVisible(false, R.id.delete_button);
        String description = text(R.id.detail_details_textview);
        assertTrue(description, description.startsWith("Spring Tides\n\nThe new issue: tide tables"));
        // The price reads with the euro sign before the amount, and the Buy button carries the
        // same text.
        assertEquals("€3.99", text(R.id.detail_issue_price));
        assertEquals("[Buy €3.99, Preview]", buttons());
        // The toolbar title is blank over the details and comes back once the grid returns.
        assertEquals("", text(R.id.detail_title_toolbar));
        // The progress bar hides once the cover has loaded; a loaded cover is a BitmapDrawable
        // that was not made from the error placeholder.
        waitUntil("the cover", () -> !activity.findViewById(R.id.magazine_load_progress_bar).isShown());
        Drawable cover = ((ImageView) activity.findViewById(R.id.detail_cover)).getDrawable();
        assertTrue(cover instanceof BitmapDrawable);
        assertNotEquals(R.drawable.error_placeholder, shadowOf(cover).getCreatedFromResId());

        // The first issue has no left neighbour, so its left arrow is hidden.
        assertVisible(false, R.id.details_left_arrow);
        activity.findViewById(R.id.details_right_arrow).performClick();
        shows("The Net Menders");
        assertVisible(true, R.id.details_left_arrow);
        assertVisible(true, R.id.details_right_arrow);

        activity.findViewById(R.id.share_button).performClick();
        // Sharing starts a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("I'm reading \"The Net Menders\" in the Digital Publishing Guide app via the"
                + " publishing platform: https://play.google.com/store/apps/details?id="
                + "com.welnebex.digitalpublishingguide #digitalpublishing",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Clicks every ImageButton child of the toolbar, among them its navigation button, to
        // leave the details.
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        waitUntil("the grid again", () -> details() == null);
        assertVisible(true, R.id.filter_button);
        assertVisible(false, R.id.share_button);
        assertEquals("Digital Publishing Guide", text(R.id.detail_title_toolbar));
    }

    @Test
    public void buttonsFollowTheIssuesState() throws Exception {
        // A subscription row and a purchase row for 1007 are seeded before launch, next to status
        // rows for a downloaded preview, a downloading preview (797), a downloaded full file, a
        // downloading full file and a buy status of 555.
        StoreSubscription sub = new StoreSubscription();
        sub.setProductId("sub_one_month");
        IssuePurchase bought = new IssuePurchase();
        bought.setIssueId("1007");
        bought.setProductId("issue_1007");
        inRoom(dao -> {
            dao.addStoreSubs(Collections.singletonList(sub));
            dao.addIssuePurchase(bought);
            return null;
        });
        saveStatus("1008", 0, 2, 0);
        saveStatus("1007", 0, 797, 0);
        saveStatus("1005", 2, 0, 0);
        saveStatus("1004", 797, 0, 0);
        saveStatus("1003", 0, 0, 555);
        launch();

        open(0, "Spring Tides");
        // The downloaded preview brings the delete button, and the subscribe button stays.
        assertEquals("[Buy €3.99, Preview]", buttons());
        assertVisible(true, R.id.detail_subscribe_button);
        assertVisible(true, R.id.delete_button);

        next("The Net Menders");
        // The purchased issue offers Download instead of Buy; its still-downloading preview is the
        // dimmed second button, and the cover is half transparent.
        assertEquals("[Download, Preview]", buttons());
        assertDimmed(1);
        assertVisible(false, R.id.detail_subscribe_button);
        assertVisible(false, R.id.delete_button);

        next("Free Special: Harbour Maps");
        // A free issue shows Free as its price and offers only Download.
        assertEquals("[Download]", buttons());
        assertEquals("Free", text(R.id.detail_issue_price));
        assertVisible(false, R.id.detail_subscribe_button);

        next("Salt and Smoke");
        // A downloaded full file leaves only Open, together with the delete button.
        assertEquals("[Open]", buttons());
        assertVisible(true, R.id.delete_button);

        next("Winter Crossings");
        // While the full file downloads, Buy is dimmed and the progress bar shows the 40 that
        // saveStatus stores, replacing the buy icon.
        assertEquals("[Buy €2.99]", buttons());
        assertDimmed(0);
        ProgressBar progress = activity.findViewById(R.id.progress_bar_detail);
        assertTrue(progress.isShown());
        assertEquals(40, progress.getProgress());
        assertVisible(false, R.id.buy_icon);

        next("Boatyards");
        // With buy status 555, Buy and Preview both show, the first dimmed and with the buy icon,
        // and there is no progress bar.
        assertEquals("[Buy €2.99, Preview]", buttons());
        assertDimmed(0);
        assertVisible(true, R.id.buy_icon);
        assertVisible(false, R.id.progress_bar_detail);
    }

    @Test
    public void arrowsAndFlingsStopAtEitherEnd() {
        launch();
        // Position 7 is the last cell, so only the left arrow shows.
        open(7, "First Issue");
        assertVisible(false, R.id.details_right_arrow);
        assertVisible(true, R.id.details_left_arrow);
        // A swipe left has nothing to move to at the last issue, and an 80 px swipe right does not
        // change the issue, so the title stays.
        fling(300, 100);
        fling(100, 180);
        assertEquals("First Issue", text(R.id.issue_title));
        // A 150 px swipe right moves to the previous issue, and the swipe left after it returns to
        // the last one.
        fling(100, 250);
        shows("Lights of the Coast");
        assertVisible(true, R.id.details_right_arrow);
        fling(250, 100);
        shows("First Issue");
    }

    @Test
    public void anIssueGoneFromTheStoreClosesTheDetailsWithPleaseTryAgain() throws Exception {
        launch();
        // Changes Room's shop issues under the running app by passing removeShopIssues every
        // stored id except 1008.
        inRoom(dao -> {
            List<String> keep = new ArrayList<>(dao.getShopIssuesIds());
            keep.remove("1008");
            dao.removeShopIssues(keep);
            return null;
        });
        ((RecyclerView) activity.findViewById(R.id.main_recycler_view))
                .findViewHolderForAdapterPosition(0).itemView.performClick();
        // Opening the first cell after that change ends in the retry toast, and the details close
        // by themselves.
        waitUntil("the retry message", () -> "Something went wrong. Please try again."
                .equals(ShadowToast.getTextOfLatestToast()));
        waitUntil("the details to close", () -> details() == null);
        assertVisible(true, R.id.filter_button);
        assertVisible(false, R.id.share_button);
    }

    private void launch() {
        // Waiting for eight cells means the grid has been filled from the backend.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.main_recycler_view);
        waitUntil("the grid", () -> grid.getAdapter().getItemCount() == 8);
    }

    private void open(int position, String title) {
        RecyclerView grid = activity.findViewById(R.id.main_recycler_view);
        // Scrolls first because only laid-out cells have a view holder to click.
        grid.scrollToPosition(position);
        waitUntil("the item", () -> grid.findViewHolderForAdapterPosition(position) != null);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        shows(title);
    }

    private void next(String title) {
        activity.findViewById(R.id.details_right_arrow).performClick();
        shows(title);
    }

    private void shows(String title) {
        // The title view must exist, be shown and match, since the details can be added before
        // their views are filled.
        waitUntil(title, () -> {
            View view = activity.findViewById(R.id.issue_title);
            return view != null && view.isShown() && title.equals(text(R.id.issue_title));
        });
    }

    /** The details shown over the grid, or null. */
    private Fragment details() {
        Fragment details = activity.getSupportFragmentManager().findFragmentByTag("detailsFragment");
        // A fragment still found by its tag but no longer added counts as closed.
        return details != null && details.isAdded() ? details : null;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String buttons() {
        ViewGroup row = activity.findViewById(R.id.details_button_view_fragment);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            labels.add(((TextView) row.getChildAt(i)).getText().toString());
        }
        // Joined in List.toString form, such as [Download, Preview], so one string comparison
        // checks both labels and order.
        return labels.toString();
    }

    private void assertDimmed(int button) {
        // A dimmed button has the inactive background, and the cover drops to half opacity along
        // with it.
        View view = ((ViewGroup) activity.findViewById(R.id.details_button_view_fragment))
                .getChildAt(button);
        assertEquals(R.drawable.detail_inactive_button,
                shadowOf(view.getBackground()).getCreatedFromResId());
        assertEquals(0.5f, activity.findViewById(R.id.detail_cover).getAlpha(), 0f);
    }

    private void assertVisible(boolean visible, int id) {
        assertEquals(visible, activity.findViewById(id).getVisibility() == View.VISIBLE);
    }

    /** A horizontal swipe over the details, from x1 to x2. */
    private void fling(float x1, float x2) {
        // Sends three events to the details' root at y 50, 10 ms apart: down at x1, a move halfway
        // and up at x2, so an x2 above x1 is a swipe right.
        View root = details().getView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, 50, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, 50, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x2, 50, 0));
    }
}
