/*
 * Robolectric tests for the support dialog: restoring purchases from the backend and from Play
 * billing, the restore-only mode reached when Play reports an issue as already owned, and the
 * support e-mail. Each test starts a fresh stub backend and launches MainActivity through
 * AppTestSupport's launch, with an optional start intent and billing object. The checks read what
 * the window shows through shows, what the Room store holds through inRoom, and the order of calls
 * in the backend's request log.
 */
package com.welnebex.digitalpublishingguide;

import static com.welnebex.digitalpublishingguide.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.welnebex.digitalpublishingguide.helpers.DataManager;
import com.welnebex.digitalpublishingguide.helpers.api.PressPadConnectionHelper;
import com.welnebex.digitalpublishingguide.mainfeed.MainActivity;
import com.welnebex.digitalpublishingguide.model.purchases.PurchaseBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubbackend.StubBackend;

/** Restoring purchases and writing to support (issue 11). */
@RunWith(RobolectricTestRunner.class)
public class RestoreTest {

    private StubBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = startBackend();
    }

    /**
     * Searches depth-first for a TextView whose text equals the given text exactly; the loop stops
     * at the first match, and a view that is not a group checks only itself.
     */
    private static boolean shows(View view, String text) {
        boolean found = view instanceof TextView && ((TextView) view).getText().toString().equals(text);
        for (int i = 0; !found && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = shows(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    private static void waitRestoreCompleted(MainActivity activity) {
        // Completion is detected from the window: the restore counts as done once "Purchases
        // restored." appears anywhere under the decor view.
        waitUntil("the restore", () -> shows(activity.getWindow().getDecorView(), "Purchases restored."));
    }

    private static View openSupport(MainActivity activity) {
        // The click opens the dialog; dialog(activity, "support") then returns its view for the
        // lookups that follow.
        activity.findViewById(R.id.support).performClick();
        return dialog(activity, "support");
    }

    /**
     * A restore loads the backend's issue and subscription purchases first, and only then
     * activates the promo code left pending at launch.
     */
    @Test
    public void restoreBringsBackTheBackendsPurchasesThenThePendingPromocode() throws Exception {
        // With billing unpaid the launch never loads the purchases, so the code stays pending
        MainActivity activity = launch(new Intent().putExtra("promocode", "/GIFT1005"), null).get();
        assertTrue(backend.usedPromocodes(backend.customerIds().get(0)).isEmpty());
        // Bought on another device, so recorded on the backend for this customer
        Thread post = new Thread(() -> new PressPadConnectionHelper().postPurchase(new PurchaseBody(
                "[{\"order_id\":\"GPA.1\",\"product_id\":\"issue_1004\"},{\"order_id\":\"GPA.2\",\"product_id\":\"sub_one_month\"}]"))
                .blockingGet());
        post.start();
        post.join();
        // Captured before the restore so it records each progress dialog shown from here on;
        // restore is expected first and the promo code second.
        List<String> progress = progressDialogs(activity);

        View support = openSupport(activity);
        // Opened from the support button, the dialog also offers e-mail; the restore-only mode in
        // the next test hides it.
        assertEquals(View.VISIBLE, support.findViewById(R.id.send_email).getVisibility());
        support.findViewById(R.id.restore).performClick();
        waitRestoreCompleted(activity);
        // Two issue purchases are expected: 1004 from the backend and 1005 from the promo code,
        // which is activated after the restore.
        waitUntil("the promocode", () -> inRoom(dao -> dao.getIssuePurchasesIssueId()).size() == 2);
        assertTrue(inRoom(dao -> dao.getIssuePurchasesIssueId()).containsAll(List.of("1004", "1005")));
        assertEquals("[Restoring purchases…, Activating promo code…]", progress.toString());
        String log = backend.requestLog().toString();
        // The purchases GET must appear and must come before the promocode POST; a missing GET
        // gives -1, which fails the first half.
        assertTrue(0 <= log.indexOf("GET /customer/purchases") && log.indexOf("GET /customer/purchases") < log.indexOf("POST /customer/promocodes"));
        // The subscription product restored from the backend becomes the current one.
        assertEquals("sub_one_month", DataManager.currentSubs.currentCustomerSub.getProductId());
        assertTrue(boughtMark(activity, "Winter Crossings"));
        waitDialogClosed(activity, "restoring");
        // After the restore, the issue at position 4 must offer Download.
        openDetails(activity, 4);
        assertNotNull(detailButton(activity, "Download"));
    }

    @Test
    public void nothingFoundAlreadyOwnedAndOffline() throws Exception {
        PurchaseTest.PaidBilling billing = new PurchaseTest.PaidBilling();
        // Only issue_1008 has a price here; with nothing owned, the restore answers "No purchases
        // found." and leaves the orientation unspecified once it closes.
        billing.prices.put("issue_1008", "€3.99");
        MainActivity activity = launch(null, billing).get();
        openSupport(activity).findViewById(R.id.restore).performClick();
        waitToast("No purchases found.");
        waitDialogClosed(activity, "restoring");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        // Play owns the issue already: the buy ends in the restore mode, whose restore finds it in Play
        billing.flowCode = BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED;
        billing.owned.add(PurchaseTest.purchase("issue_1008"));
        openDetails(activity, 0);
        detailButton(activity, "Buy").performClick();
        View restoreMode = dialog(activity, "support");
        // In restore-only mode the e-mail button is gone and the title reads Restore purchases.
        assertEquals(View.GONE, restoreMode.findViewById(R.id.send_email).getVisibility());
        assertEquals("Restore purchases", ((TextView) restoreMode.findViewById(R.id.support_title)).getText().toString());
        // The failed buy resets the stored buy status of 1008 to 0 before restore is tapped.
        waitUntil("the status reset", () -> inRoom(dao -> dao.getMagazineStatusById("1008").getBuyStatus()) == 0);
        restoreMode.findViewById(R.id.restore).performClick();
        waitRestoreCompleted(activity);
        // Only 1008 is sent to the backend, and the Play purchase is acknowledged exactly once.
        assertEquals("[1008]", backend.purchasedIssueIds(backend.customerIds().get(0)).toString());
        assertEquals(1, billing.acks);
        waitUntil("the issue bought", () -> boughtMark(activity, "Spring Tides") && detailButton(activity, "Download") != null);
        // The Net Menders keeps no bought mark, so the restore marked only what Play owned.
        assertFalse(boughtMark(activity, "The Net Menders"));

        // With no active network, the restore answers with the offline message.
        setNetwork(null);
        openSupport(activity).findViewById(R.id.restore).performClick();
        waitToast("Purchases can only be restored with an internet connection.");
    }

    @Test
    public void supportMailCarriesTheIds() throws Exception {
        MainActivity activity = launch(null, null).get();
        openSupport(activity).findViewById(R.id.send_email).performClick();
        // With no activity registered for mailto, the app shows a toast instead of starting
        // anything.
        waitToast("No e-mail app installed.");

        // A mail app is registered with an ACTION_SENDTO filter for the mailto scheme, so the
        // app's mail intent can resolve.
        ComponentName mailApp = new ComponentName("com.example.mail", "com.example.mail.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mailApp, filter);
        openSupport(activity).findViewById(R.id.send_email).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        String customer = backend.customerIds().get(0);
        assertEquals("mailto:", mail.getDataString());
        assertEquals("Android feedback - Digital Publishing Guide", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertArrayEquals(new String[]{"support@publisher.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The body starts with three line breaks, then the app name, the customer id, and the
        // device id the backend holds for that customer.
        assertEquals("\n\n\n----\nApp: Digital Publishing Guide\nCustomer ID: " + customer + "\nDevice ID: "
                + backend.deviceIdOf(customer), mail.getStringExtra(Intent.EXTRA_TEXT));
        // The support dialog closes once the mail app has been started.
        waitDialogClosed(activity, "support");
    }
}
