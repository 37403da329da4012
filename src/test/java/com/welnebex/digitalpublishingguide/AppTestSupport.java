package com.welnebex.digitalpublishingguide;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.welnebex.digitalpublishingguide.helpers.DataManager;
import com.welnebex.digitalpublishingguide.helpers.room.JengaDao;
import com.welnebex.digitalpublishingguide.helpers.room.JengaRoomDatabase;
import com.welnebex.digitalpublishingguide.model.addons.MagazineStatus;
import com.welnebex.digitalpublishingguide.utils.FileUtils;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.FutureTask;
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
        DataManager.customerId = null;
        DataManager.deviceId = null;
        DataManager.Feed.currentlyDisplayedListOfMagz.clear();
        DataManager.currentSubs.currentCustomerSub = null;
        DataManager.userRegistration.wasPushTokenInFirstLaunchObtained = false;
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
    public static <T> T inRoom(Function<JengaDao, T> work) throws Exception {
        JengaDao dao = JengaRoomDatabase.getDatabase(RuntimeEnvironment.getApplication()).jengaDao();
        FutureTask<T> task = new FutureTask<>(() -> work.apply(dao));
        new Thread(task).start();
        return task.get();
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
}
