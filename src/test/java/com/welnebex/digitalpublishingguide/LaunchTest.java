/*
 * Robolectric tests of MainActivity's first launch against the stub backend. They cover
 * registration, paging the issues and the cells of the filled grid, and the drawer. They also
 * cover migrating an old-version customer, alerts shown without network and stores closed to the
 * app. Each test starts a backend, sometimes from edited shipped JSON, and launches the activity.
 * It then checks the backend's request log, the app's shared preferences and views bound from the
 * grid's adapter. launchUntilGridFilled and text are the helpers the tests share.
 */
package com.welnebex.digitalpublishingguide;

import static com.welnebex.digitalpublishingguide.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnebex.digitalpublishingguide.mainfeed.MainActivity;
import com.welnebex.digitalpublishingguide.utils.CryptoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubbackend.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstLaunchRegistersAndShowsEveryIssue() throws Exception {
        StubBackend backend = AppTestSupport.startBackend();
        // Waits until the grid is full, so all the registration and paging requests have already
        // been made.
        MainActivity activity = launchUntilGridFilled();

        // Registered with SHA-1(ANDROID_ID) on Google Play; the customer is saved
        assertEquals(1, backend.customerIds().size());
        String customer = backend.customerIds().get(0);
        // Built with the app's own CryptoUtils rather than a literal, so the assertion checks what
        // the app hashed, not the hash routine.
        String deviceId = CryptoUtils.SHA1("5f3c2a9b7d1e4f60");
        assertEquals(deviceId, backend.deviceIdOf(customer));
        // The app keeps customer, deviceID and platformType together under "app_preferences".
        SharedPreferences prefs = activity.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
        assertEquals(customer, prefs.getString("customer", null));
        assertEquals(deviceId, prefs.getString("deviceID", null));
        assertEquals("google_play", prefs.getString("platformType", null));
        // Issues paged up to the total (page size 5 of 8), covers fetched from the backend
        List<String> log = backend.requestLog();
        assertTrue(log.contains("GET /store/issues?offset=0 -> 200"));
        assertTrue(log.contains("GET /store/issues?offset=5 -> 200"));
        // With eight issues, offsets 0 and 5 cover them all. A request at offset 8 would mean
        // paging continued past the total.
        assertFalse(log.toString().contains("offset=8"));
        // Covers load asynchronously, and only the prefix is matched because the height value in
        // the query can vary.
        waitUntil("the first cover", () -> backend.requestLog().toString().contains("GET /covers/1008.png?height="));

        // Every issue in the backend's order: title, price or free, "new" within 7 days, no state
        RecyclerView grid = activity.findViewById(R.id.main_recycler_view);
        List<String> cells = new ArrayList<>();
        // Each position is bound into a fresh holder rather than read from laid-out children.
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = grid.getAdapter().createViewHolder(grid, 0);
            grid.getAdapter().bindViewHolder(holder, i);
            View cell = holder.itemView;
            assertEquals(View.GONE, cell.findViewById(R.id.issue_bought_mark).getVisibility());
            assertEquals(View.GONE, cell.findViewById(R.id.issue_downloaded_mark).getVisibility());
            cells.add(text(cell, R.id.item_issue_title) + " " + text(cell, R.id.item_issue_price)
                    + (cell.findViewById(R.id.issue_new_badge).getVisibility() == View.VISIBLE ? " new" : ""));
        }
        // Cells follow the backend's order, and only the two newest issues carry the "new" badge.
        assertEquals(Arrays.asList("Spring Tides €3.99 new", "The Net Menders €3.99 new",
                "Free Special: Harbour Maps Free", "Salt and Smoke €2.99", "Winter Crossings €2.99",
                "Boatyards €2.99", "Lights of the Coast €1.99", "First Issue Free"), cells);

        // Static drawer panel and the four social links
        assertTrue(text(activity.getWindow().getDecorView(), R.id.news_header_about).contains("coastal towns"));
        // All four links must be visible here. The inactive-store test expects facebook2 hidden
        // instead.
        for (int id : new int[]{R.id.facebook2, R.id.twitter, R.id.instagram, R.id.website}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void oldVersionCustomerIsCheckedThenMigratedOn403() throws Exception {
        // The first try's migration is refused: the next launch checks and migrates the same customer
        JsonObject refusing = JsonParser.parseString(AppTestSupport.shippedData()).getAsJsonObject();
        refusing.addProperty("api_key", "another key");
        StubBackend backend = AppTestSupport.startBackend(refusing.toString());
        Context app = RuntimeEnvironment.getApplication();
        // Seeds the preferences an old version left behind: a username and a lastPage. The final
        // assertions expect both sets of preferences to be cleared.
        app.getSharedPreferences("user_preferences", Context.MODE_PRIVATE).edit()
                .putString("username", "cust-oldver01").commit();
        app.getSharedPreferences("ActivityMain", Context.MODE_PRIVATE).edit()
                .putInt("lastPage", 4).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The refused migration ends in a dialog rather than a filled grid.
        waitUntil("the failure alert", () -> ShadowDialog.getLatestDialog() != null);
        // Exactly two requests are made, so nothing, not even GET /store, is sent after the
        // refusal.
        assertEquals(Arrays.asList("GET /customer/info -> 403", "POST /store/customers/migrate -> 401"),
                backend.requestLog());
        // A backend restarted with the shipped data accepts the migration. The next launch then
        // checks the same customer again and migrates it.
        backend = AppTestSupport.startBackend();

        MainActivity activity = launchUntilGridFilled();

        List<String> log = backend.requestLog();
        // Only the first three lines are fixed, because the requests that follow can vary.
        assertEquals(Arrays.asList("GET /customer/info -> 403", "POST /store/customers/migrate -> 200",
                "GET /store -> 200"), log.subList(0, 3));
        String customer = backend.customerIds().get(0);
        SharedPreferences prefs = activity.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
        assertEquals(customer, prefs.getString("customer", null));
        // VALIDATED must be set once migration succeeds.
        assertTrue(prefs.getBoolean("VALIDATED", false));
        // The old version's preferences are cleared
        assertTrue(app.getSharedPreferences("user_preferences", Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(app.getSharedPreferences("ActivityMain", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void firstLaunchWithoutNetworkAsksToRefreshAndRefreshLaunches() throws Exception {
        StubBackend backend = AppTestSupport.startBackend();
        // setNetwork returns the earlier NetworkInfo, which is kept so the network can be restored
        // later.
        NetworkInfo network = AppTestSupport.setNetwork(null);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil("the alert", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.first_launch_no_internet), text(alert, android.R.id.message));
        // While offline, nothing at all reaches the backend.
        assertTrue(backend.requestLog().isEmpty());

        AppTestSupport.setNetwork(network);
        // The network is restored before the neutral button is clicked, so the relaunch it
        // triggers can reach the backend.
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        RecyclerView grid = activity.findViewById(R.id.main_recycler_view);
        waitUntil("the grid", () -> grid.getAdapter().getItemCount() == 8);
        assertFalse(alert.isShowing());
        // Only one customer exists, so registration ran once, after the refresh.
        assertEquals(1, backend.customerIds().size());
    }

    @Test
    public void comingBackOnlineAfterLeavingTheFirstUseAlertLaunches() throws Exception {
        StubBackend backend = AppTestSupport.startBackend();
        NetworkInfo network = AppTestSupport.setNetwork(null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil("the alert", () -> ShadowDialog.getLatestDialog() != null);

        // The alert is never touched. Returning through stop, restart and resume while online must
        // start the launch by itself.
        controller.pause().stop();
        AppTestSupport.setNetwork(network);
        controller.restart().start().resume();
        RecyclerView grid = controller.get().findViewById(R.id.main_recycler_view);
        waitUntil("the grid", () -> grid.getAdapter().getItemCount() == 8);
        assertEquals(1, backend.customerIds().size());
    }

    @Test
    public void leavingWhileTheFirstLaunchPagesTheIssuesLoadsThemOnReturn() throws Exception {
        StubBackend backend = AppTestSupport.startBackend();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits only for the first page, so the activity stops while the second page is still
        // outstanding.
        waitUntil("the first page", () -> backend.requestLog().contains("GET /store/issues?offset=0 -> 200"));

        controller.pause().stop();
        controller.restart().start().resume();
        RecyclerView grid = controller.get().findViewById(R.id.main_recycler_view);
        // Both the eight items and the filter button are required, because the button shows only
        // after loading is complete.
        waitUntil("the grid", () -> grid.getAdapter().getItemCount() == 8
                && controller.get().findViewById(R.id.filter_button).getVisibility() == View.VISIBLE);
    }

    @Test
    public void inactiveOrNonAndroidStoreShowsOnlyTheAlert() throws Exception {
        // Each flag is checked on its own: a store that is inactive, then one not enabled for Android
        for (String flag : new String[]{"is_active", "android_enabled"}) {
            JsonObject data = JsonParser.parseString(AppTestSupport.shippedData()).getAsJsonObject();
            // Sets just this flag to false in the store object, leaving the rest of the shipped
            // data intact.
            data.getAsJsonObject("store").addProperty(flag, false);
            StubBackend backend = AppTestSupport.startBackend(data.toString());
            // Cleared so that getLatestDialog returns this iteration's alert, not the previous
            // one.
            ShadowDialog.reset();

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitUntil("the alert", () -> ShadowDialog.getLatestDialog() != null);
            Dialog alert = ShadowDialog.getLatestDialog();
            assertEquals(activity.getString(R.string.magazine_no_longer_available), text(alert, android.R.id.message));
            // GET /store is the last request, so no issues are fetched once the store is seen as
            // closed.
            assertEquals(flag, "GET /store -> 200", backend.requestLog().get(backend.requestLog().size() - 1));
            RecyclerView grid = activity.findViewById(R.id.main_recycler_view);
            assertEquals(0, grid.getAdapter().getItemCount());
            assertEquals(View.GONE, activity.findViewById(R.id.filter_button).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.facebook2).getVisibility());
            // The about text stays empty because the drawer is never filled.
            assertEquals("", text(activity.getWindow().getDecorView(), R.id.news_header_about));
            // Finished before the next iteration launches another activity.
            activity.finish();
        }
    }

    private static MainActivity launchUntilGridFilled() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.main_recycler_view);
        waitUntil("the grid", () -> grid.getAdapter().getItemCount() == 8
                && activity.findViewById(R.id.filter_button).getVisibility() == View.VISIBLE);
        return activity;
    }

    /**
     * A Dialog is not a View, so the lookup goes through Dialog.findViewById. Any other parent is
     * cast to View and fails if it is neither.
     */
    private static String text(Object parent, int id) {
        View view = parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
