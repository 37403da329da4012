package com.welnebex.digitalpublishingguide;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.welnebex.digitalpublishingguide.dialogs.RestorePurchaseProgressBarDialogFragment;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnebex.digitalpublishingguide.helpers.DataManager;
import com.welnebex.digitalpublishingguide.helpers.room.JengaDao;
import com.welnebex.digitalpublishingguide.helpers.room.JengaRoomDatabase;
import com.welnebex.digitalpublishingguide.model.addons.MagazineStatus;
import com.welnebex.digitalpublishingguide.utils.FileUtils;
import com.welnebex.digitalpublishingguide.helpers.payments.google.ReactivePlayBilling;
import com.welnebex.digitalpublishingguide.mainfeed.MainActivity;
import com.welnebex.digitalpublishingguide.mainfeed.issues_recyler.MagazineIssuesAdapter;
import com.welnebex.digitalpublishingguide.model.issues.shopissues.ShopIssue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.FutureTask;
import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import stubbackend.StubBackend;

/**
 * Shared by the tests: one backend replacement per test JVM (Config.BASE_URL is read once), the
 * app's process-wide state reset between tests, and a wait that runs the main looper while the
 * app's io threads work.
 */
public final class AppTestSupport {

    private static StubBackend backend;
    private static int port;

    private AppTestSupport() {}

    /** Starts the backend on the given data (or the shipped data file) with no customers. */
    public static StubBackend startBackend(String dataJson) throws Exception {
        File data = File.createTempFile("backend-data", ".json");
        data.deleteOnExit();
        Files.write(data.toPath(), dataJson != null ? dataJson.getBytes("UTF-8")
                : Files.readAllBytes(Paths.get("stubs/backend-data.json")));
        if (backend != null) {
            backend.stop();
        }
        backend = StubBackend.start(data, port);
        port = backend.port();
        System.setProperty("backend.url", backend.baseUrl());
        resetAppState();
        // A phone has an ANDROID_ID; Robolectric's settings start without one
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5f3c2a9b7d1e4f60");
        return backend;
    }

    public static StubBackend startBackend() throws Exception {
        return startBackend(null);
    }

    public static String shippedData() throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/backend-data.json")), "UTF-8");
    }

    /** Statics that outlive one test in the same sandbox: the Room singleton and DataManager. */
    public static void resetAppState() throws Exception {
        Field database = JengaRoomDatabase.class.getDeclaredField("jengaRoomDatabase");
        database.setAccessible(true);
        JengaRoomDatabase open = (JengaRoomDatabase) database.get(null);
        if (open != null) {
            open.close();
        }
        database.set(null, null);
        // Glide keeps its memory cache across tests
        Glide.tearDown();
        DataManager.customerId = null;
        DataManager.deviceId = null;
        DataManager.Feed.currentlyDisplayedListOfMagz.clear();
        DataManager.currentSubs.currentCustomerSub = null;
        DataManager.userRegistration.wasPushTokenInFirstLaunchObtained = false;
    }

    /** Sets the phone's active network (null: offline) and returns the one it had. */
    public static NetworkInfo setNetwork(NetworkInfo network) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo previous = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        return previous;
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs Room work off the main thread (Room refuses the main looper) and returns its result. */
    public static <T> T inRoom(Function<JengaDao, T> work) {
        JengaDao dao = JengaRoomDatabase.getDatabase(RuntimeEnvironment.getApplication()).jengaDao();
        FutureTask<T> task = new FutureTask<>(() -> work.apply(dao));
        new Thread(task).start();
        try {
            return task.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Stores an issue's status row as the download job leaves it; a file marked downloaded (2)
     * gets its PDF in the app's download folder, under the row's pathFile.
     */
    public static MagazineStatus saveStatus(String id, int full, int preview, int buy) throws Exception {
        MagazineStatus status = new MagazineStatus();
        status.setId(id);
        status.setFullStatusDownload(full);
        status.setPreviewStatusDownload(preview);
        status.setBuyStatus(buy);
        status.setDownloadProgress(40);
        if (full == 2 || preview == 2) {
            File pdf = new File(FileUtils.getParentFolder(RuntimeEnvironment.getApplication())
                    + id + (full == 2 ? "" : "_preview") + ".pdf");
            Files.write(pdf.toPath(), "%PDF-1.4\n".getBytes("UTF-8"));
            status.setPathFile(pdf.getPath());
        }
        inRoom(dao -> {
            dao.addMagazineStatus(status);
            return null;
        });
        return status;
    }

    // ---- Shared by PurchaseTest, RestoreTest and PromocodeTest

    /**
     * Launches MainActivity with the intent (null: the launcher's); a non-null billing replaces
     * the host's in the presenter. Waits until the launch chain has unlocked rotation.
     */
    public static ActivityController<MainActivity> launch(Intent intent, ReactivePlayBilling billing) throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        if (billing != null) {
            Object presenter = field(controller.get(), "mainPresenter", null);
            field(field(presenter, "paymentsHelper", null), "reactivePlayBilling", billing);
            field(field(presenter, "playPurchaseAcknowledger", null), "reactivePlayBilling", billing);
        }
        MainActivity activity = controller.start().postCreate(null).resume().visible().get();
        RecyclerView grid = activity.findViewById(R.id.main_recycler_view);
        waitUntil("the launch", () -> grid.getAdapter().getItemCount() == 8
                && activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        return controller;
    }

    /** Reads the field, or sets it when value is not null. */
    private static Object field(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        if (value != null) field.set(owner, value);
        return field.get(owner);
    }

    /** Opens the details of the grid's issue at the position by clicking its cell. */
    public static void openDetails(MainActivity activity, int position) {
        clickCell(activity.findViewById(R.id.main_recycler_view), position);
        waitUntil("the details", () -> detailButton(activity, "") != null);
    }

    private static void clickCell(RecyclerView grid, int position) {
        grid.scrollToPosition(position);
        waitUntil("the cell", () -> grid.findViewHolderForAdapterPosition(position) != null);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** The enabled details button whose text starts with the prefix, or null. */
    public static View detailButton(MainActivity activity, String prefix) {
        ViewGroup buttons = activity.findViewById(R.id.details_button_view_fragment);
        for (int i = 0; buttons != null && i < buttons.getChildCount(); i++) {
            TextView button = (TextView) buttons.getChildAt(i);
            if (button.getText().toString().startsWith(prefix) && button.isEnabled()) return button;
        }
        return null;
    }

    /** Whether the issue's grid cell, bound as the grid binds it, shows the bought mark. */
    public static boolean boughtMark(MainActivity activity, String title) {
        RecyclerView grid = activity.findViewById(R.id.main_recycler_view);
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder cell = grid.getAdapter().createViewHolder(grid, grid.getAdapter().getItemViewType(i));
            grid.getAdapter().bindViewHolder(cell, i);
            if (title.equals(((TextView) cell.itemView.findViewById(R.id.item_issue_title)).getText().toString())) {
                return cell.itemView.findViewById(R.id.issue_bought_mark).getVisibility() == View.VISIBLE;
            }
        }
        throw new AssertionError("no cell " + title);
    }

    public static void waitToast(String text) {
        waitUntil("the toast " + text, () -> ShadowToast.showedToast(text));
    }

    /** The view of the dialog fragment with the tag, once it shows. */
    public static View dialog(MainActivity activity, String tag) {
        FragmentManager fragments = activity.getSupportFragmentManager();
        waitUntil("the dialog " + tag, () -> fragments.findFragmentByTag(tag) != null
                && fragments.findFragmentByTag(tag).getView() != null);
        return fragments.findFragmentByTag(tag).getView();
    }

    public static void waitDialogClosed(MainActivity activity, String tag) {
        waitUntil(tag + " closed", () -> activity.getSupportFragmentManager().findFragmentByTag(tag) == null);
    }

    /** The messages of the progress dialogs the activity shows from now on. */
    public static List<String> progressDialogs(MainActivity activity) {
        List<String> shown = new ArrayList<>();
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                if (f instanceof RestorePurchaseProgressBarDialogFragment) {
                    shown.add(((TextView) v.findViewById(R.id.restore_text)).getText().toString());
                }
            }
        }, false);
        return shown;
    }

    // Details and downloads

    /** Clicks the issue's cell in the grid and waits for its details buttons. */
    public static void openDetails(MainActivity activity, String issueId) {
        RecyclerView grid = activity.findViewById(R.id.main_recycler_view);
        waitUntil("the grid", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 8);
        List<ShopIssue> issues = ((MagazineIssuesAdapter) grid.getAdapter()).getAllIssues();
        int position = 0;
        while (!issues.get(position).getId().equals(issueId)) position++;
        clickCell(grid, position);
        waitUntil("the details", () -> buttons(activity).size() > 0);
    }

    /** The labels of the details buttons, in order. */
    public static List<String> buttons(Activity activity) {
        List<String> labels = new ArrayList<>();
        ViewGroup row = activity.findViewById(R.id.details_button_view_fragment);
        for (int i = 0; row != null && i < row.getChildCount(); i++) {
            labels.add(((TextView) row.getChildAt(i)).getText().toString());
        }
        return labels;
    }

    public static void click(Activity activity, int labelRes) {
        int index = buttons(activity).indexOf(activity.getString(labelRes));
        ((ViewGroup) activity.findViewById(R.id.details_button_view_fragment)).getChildAt(index).performClick();
    }

    /** The issue's status row. */
    public static MagazineStatus status(String issueId) {
        return inRoom(dao -> dao.getMagazineStatusById(issueId));
    }

    /**
     * Plays the system DownloadManager: writes what the request's URL serves to the request's
     * destination (only its first half when the download fails midway), sets the row's status
     * and sends DOWNLOAD_COMPLETE with the id.
     */
    public static void finishDownload(long downloadId, boolean successful) throws Exception {
        finishDownload(downloadId, successful, successful);
    }

    /** As above, with the file whole or cut in half whatever the status says. */
    public static void finishDownload(long downloadId, boolean successful, boolean whole) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE))
                .getRequest(downloadId);
        ShadowDownloadManager.ShadowRequest row = shadowOf(request);
        byte[] file;
        try (InputStream in = new URL(row.getUri().toString()).openStream()) {
            file = in.readAllBytes();
        }
        Files.write(Paths.get(row.getDestination().getPath()), whole ? file : Arrays.copyOf(file, file.length / 2));
        row.setStatus(successful ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId));
    }

    /** Clicks the details button and returns the id of the download it enqueued. */
    public static long startDownload(Activity activity, String issueId, int buttonRes, boolean full) {
        click(activity, buttonRes);
        waitUntil("the download status", () -> status(issueId) != null && (full
                ? status(issueId).getFullStatusDownload() : status(issueId).getPreviewStatusDownload()) == 797);
        return status(issueId).getDownloadId();
    }

    /** The shipped data with one issue made free. */
    public static String dataWithFreeIssue(String issueId) throws Exception {
        JsonObject data = JsonParser.parseString(shippedData()).getAsJsonObject();
        for (JsonElement issue : data.getAsJsonArray("issues")) {
            if (issue.getAsJsonObject().get("id").getAsString().equals(issueId)) {
                issue.getAsJsonObject().addProperty("free", true);
            }
        }
        return data.toString();
    }
}
