/*
 * Robolectric tests for the app's push path: messages arriving through the Google listener service
 * and the Amazon handler, and tokens going from the registration services to the stub backend and
 * into the app_preferences store. setUp starts a fresh stub backend for each test. Most tests
 * drive the services directly by building them with Robolectric and handing them the intents the
 * platform would deliver. Posted notifications are read from the shadow notification manager. The
 * backend's request log is counted to prove that a token is posted once, not on every refresh.
 */
package com.welnebex.digitalpublishingguide;

import static com.welnebex.digitalpublishingguide.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.welnebex.digitalpublishingguide.helpers.DataManager;
import com.welnebex.digitalpublishingguide.mainfeed.MainActivity;
import com.welnebex.digitalpublishingguide.notifications.amazon.ADMHandler;
import com.welnebex.digitalpublishingguide.notifications.google.NotificationsListenerService;
import com.welnebex.digitalpublishingguide.notifications.google.RegistrationIntentService;
import com.welnebex.digitalpublishingguide.notifications.google.RegistrationReceiver;
import com.welnebex.digitalpublishingguide.utils.NotificationChannelUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

import stubbackend.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The action the Amazon messaging service uses for registration results; admRegistration sends
     * it with either a registration_id or an error extra.
     */
    private static final String ADM_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    private StubBackend backend;
    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // Started before any activity or service is built, so their requests reach this backend's
        // fresh state.
        backend = AppTestSupport.startBackend();
        app = RuntimeEnvironment.getApplication();
        // The shadow records every notification the app posts, keyed by id, so the tests can read
        // them back without a device.
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Covers the Google side: a type-1 message becomes a notification that opens MainActivity, and
     * a token refresh posts the token once, even when it is refreshed again.
     */
    @Test
    public void pushMessageIsShownAndNewTokenReachesTheBackendOnce() {
        launch();
        String customer = backend.customerIds().get(0);
        // Play services are missing here: the token step failed and the store loaded anyway
        assertNull(backend.pushToken(customer));
        // The channel must exist once the activity is up, because the notification below is
        // expected to carry its id.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(NotificationChannelUtils.NOTIFICATION_CHANNEL_ID));

        gcmMessage("1", "Issue 1009 is out");
        // Message notifications are posted under id 3; reading any other id would find nothing,
        // and the asserts below would fail.
        Notification shown = notifications.getNotification(3);
        assertEquals(NotificationChannelUtils.NOTIFICATION_CHANNEL_ID, shown.getChannelId());
        assertEquals(app.getString(R.string.app_name), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Issue 1009 is out", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification must open the main feed; the shadow keeps the intent that the
        // PendingIntent wraps.
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // As on a phone whose first launch got its token from Play services
        DataManager.userRegistration.wasPushTokenInFirstLaunchObtained = true;
        tokenUpdate();
        // The post does not finish on the test thread, so the backend is polled until it holds a
        // token, and then the store is polled until it holds the same token.
        waitUntil("the push token", () -> backend.pushToken(customer) != null);
        String token = backend.pushToken(customer);
        waitUntil("the stored token", () -> token.equals(storedToken()));
        // A second refresh with that token already stored must not post again; pushTokenPosts
        // counts every post in this test, so the expected total stays 1.
        tokenUpdate();
        assertEquals(1, pushTokenPosts());
    }

    /**
     * Type "2" and a missing type are dropped on both services; only after that is an Amazon
     * type-1 message shown, under the same id 3 that a Google message uses.
     */
    @Test
    public void onlyTypeOneIsShownOnEitherService() {
        gcmMessage("2", "ignored");
        gcmMessage(null, "ignored");
        admMessage("2", "ignored");
        // Zero here proves the three ignored messages posted nothing, so the notification read
        // next can only come from the Amazon message.
        assertEquals(0, notifications.size());
        admMessage("1", "From Amazon");
        assertEquals("From Amazon",
                notifications.getNotification(3).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /**
     * Two runs of the registration service with the same receiver deliver one result: "666:"
     * followed by a 36-character token of hex digits and dashes.
     */
    @Test
    public void serviceHandsItsTokenToTheWaitingReceiverOnlyOnce() {
        List<String> tokens = new ArrayList<>();
        // The receiver is bound to the main looper, so nothing reaches the list until that looper
        // is idled below.
        RegistrationReceiver receiver = new RegistrationReceiver(new Handler(Looper.getMainLooper()));
        receiver.setReceiver((code, data) -> tokens.add(code + ":" + data.getString(RegistrationIntentService.TOKEN_TAG)));
        Intent intent = new Intent(app, RegistrationIntentService.class).putExtra("receiver", receiver);
        Robolectric.buildIntentService(RegistrationIntentService.class, intent).create().handleIntent();
        // Both runs use one intent and so one receiver; the second run must not deliver a second
        // result.
        Robolectric.buildIntentService(RegistrationIntentService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, tokens.size());
        assertTrue(tokens.get(0).matches("666:[0-9a-f-]{36}"));
    }

    @Test
    public void rejectedTokenIsNotStored() throws Exception {
        launch();
        // After the reset, the refresh below posts for a customer the backend no longer knows.
        backend.reset(); // the backend forgets the customer: 403
        tokenUpdate();
        waitUntil("the rejected post", () -> backend.requestLog().contains("POST /customer/push_token -> 403"));
        // The sleep and the always-true wait give the rejected answer time to reach the app before
        // the store is read; a null read any earlier would prove nothing.
        Thread.sleep(300);
        waitUntil("the answer", () -> true);
        assertNull(storedToken());
    }

    /**
     * When the installer is set to the Amazon store, the app records amazon_appstore as its
     * platform and takes registrations from the Amazon handler; an error result stores nothing,
     * and a repeated registration id is not posted twice.
     */
    @Test
    public void amazonPlatformTakesTheAdmPathAndAdmTokenIsSentOnce() {
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");
        launch();
        String customer = backend.customerIds().get(0);
        assertEquals("amazon_appstore", app.getSharedPreferences("app_preferences", 0).getString("platformType", null));

        // An error result arrives first and must not stop the registration id that follows from
        // being handled.
        admRegistration("error", "SERVICE_NOT_AVAILABLE");
        admRegistration("registration_id", "amzn1.adm-registration.v1.abc");
        waitUntil("the ADM token", () -> "amzn1.adm-registration.v1.abc".equals(storedToken()));
        // The same id arrives again; the single post counted below shows it was not sent a second
        // time.
        admRegistration("registration_id", "amzn1.adm-registration.v1.abc");
        assertEquals("amzn1.adm-registration.v1.abc", backend.pushToken(customer));
        assertEquals(1, pushTokenPosts());
    }

    /**
     * Starts the main feed and waits until the grid holds its 8 items, which shows the store has
     * loaded from the stub backend.
     */
    private void launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.main_recycler_view);
        waitUntil("the grid", () -> grid.getAdapter().getItemCount() == 8);
    }

    private void gcmMessage(String type, String message) {
        // Built as a platform delivery: the receive action plus from, type and message extras; a
        // null type or message goes in as a null extra.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "YOUR_GCM_SENDER_ID").putExtra("type", type).putExtra("message", message);
        // One start with no flags and start id 1, as the system would issue it.
        Robolectric.buildService(NotificationsListenerService.class, intent).create().startCommand(0, 1);
    }

    private void admMessage(String type, String message) {
        Intent intent = new Intent("com.amazon.device.messaging.intent.RECEIVE")
                .putExtra("type", type).putExtra("message", message);
        // handleIntent runs onHandleIntent on the test thread, so any notification is posted by
        // the time this returns.
        Robolectric.buildIntentService(ADMHandler.class, intent).create().handleIntent();
    }

    private void admRegistration(String key, String value) {
        Intent intent = new Intent(ADM_REGISTRATION).putExtra(key, value);
        Robolectric.buildIntentService(ADMHandler.class, intent).create().handleIntent();
        // The trivially true wait gives the handler's follow-up work a chance to run before the
        // caller reads the store or sends the next result.
        waitUntil("the ADM answer", () -> true);
    }

    /** The token-refresh start of the service: a plain string under the receiver key. */
    private void tokenUpdate() {
        Intent intent = new Intent(app, RegistrationIntentService.class).putExtra("receiver", "refresh");
        // The service runs on the test thread, but its post may still be in flight afterwards,
        // which is why callers poll the backend instead of checking at once.
        Robolectric.buildIntentService(RegistrationIntentService.class, intent).create().handleIntent();
    }

    private String storedToken() {
        // Reads the key exactly as it stands, "poshToken", in the private app_preferences file;
        // null means no token has been stored.
        return app.getSharedPreferences("app_preferences", 0).getString("poshToken", null);
    }

    private long pushTokenPosts() {
        // Only the prefix is matched, so rejected posts count too; for example, "POST
        // /customer/push_token -> 403" counts as one.
        return backend.requestLog().stream().filter(r -> r.startsWith("POST /customer/push_token")).count();
    }
}
