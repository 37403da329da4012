/*
 * Tests that activate promocodes passed in the "promocode" intent extra, both at launch and
 * through newIntent. Each test starts a fresh stub backend. After every activation it checks that
 * the "restoring" dialog has closed and that rotation is unlocked. An issue code marks just that
 * issue bought, while a subscription code creates a promocode subscription that unlocks other
 * issues too. A refused code shows a toast and leaves no subscription.
 */
package com.welnebex.digitalpublishingguide;

import static com.welnebex.digitalpublishingguide.AppTestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.TextView;

import com.welnebex.digitalpublishingguide.helpers.DataManager;
import com.welnebex.digitalpublishingguide.mainfeed.MainActivity;
import com.welnebex.digitalpublishingguide.utils.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubbackend.StubBackend;

/** Activating a promocode (issue 12). */
@RunWith(RobolectricTestRunner.class)
public class PromocodeTest {

    private StubBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = startBackend();
    }

    /**
     * Only the "promocode" extra is set. The intent carries no action or data.
     */
    private static Intent code(String promocode) {
        return new Intent().putExtra("promocode", promocode);
    }

    /**
     * Rotation must return to UNSPECIFIED once the restoring dialog closes, or the screen stays
     * locked.
     */
    private static void assertDialogClosedAndRotationAllowed(MainActivity activity) {
        waitDialogClosed(activity, "restoring");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void launchIssueCodeAndNewSubscriptionCodeAreActivated() throws Exception {
        // PaidBilling is used so the purchases load that the launch code waits for can complete.
        ActivityController<MainActivity> controller = launch(code("/GIFT1005"), new PurchaseTest.PaidBilling());
        MainActivity activity = controller.get();
        // At launch the code waits for the purchases' load
        waitUntil("the issue bought", () -> boughtMark(activity, "Salt and Smoke"));
        assertFalse(boughtMark(activity, "Winter Crossings"));
        // Only 1005 is stored as bought.
        assertEquals("[1005]", inRoom(dao -> dao.getIssuePurchasesIssueId()).toString());
        String log = backend.requestLog().toString();
        // The purchases request must exist (index 0 or more) and must come before the promocode
        // post.
        assertTrue(0 <= log.indexOf("GET /customer/purchases") && log.indexOf("GET /customer/purchases") < log.indexOf("POST /customer/promocodes"));
        assertDialogClosedAndRotationAllowed(activity);

        // Captured before the new intent, so it holds only the progress messages shown for this
        // activation.
        List<String> progress = progressDialogs(activity);
        controller.newIntent(code("/FREEMONTH"));
        waitUntil("the subscription", () -> DataManager.currentSubs.currentCustomerSub != null);
        assertEquals("[Activating promo code…]", progress.toString());
        assertDialogClosedAndRotationAllowed(activity);
        assertTrue(DataManager.currentSubs.currentCustomerSub.isPromocode());
        assertTrue(boughtMark(activity, "Winter Crossings"));
        openDetails(activity, 1);
        assertNotNull(detailButton(activity, "Download"));
        // The expiry is read from the backend's stored subscription, so the dialog text is built
        // from the same value.
        String expiry = backend.purchases(backend.customerIds().get(0)).getAsJsonArray("subscription_purchases")
                .get(0).getAsJsonObject().get("expires_at").getAsString();
        activity.findViewById(R.id.subscribe_magazine_button).performClick();
        assertEquals("Your promo code subscription is valid until " + DateUtils.formatDateToReadableFormat(expiry) + ".",
                ((TextView) dialog(activity, "subscriptions").findViewById(R.id.s11)).getText().toString());
    }

    @Test
    public void expiredUsedAndUnknownCodesAreRefused() throws Exception {
        ActivityController<MainActivity> controller = launch(null, null);
        // The same code is sent twice, and the expected toast changes on the second try.
        String[][] refused = {{"/EXPIRED", "This promo code has expired."},
                {"/EXPIRED", "This promo code has already been used."}, {"/UNKNOWN", "This promo code is not valid."}};
        for (String[] code : refused) {
            // Cleared each round so that waitToast matches this code's message.
            ShadowToast.reset();
            controller.newIntent(code(code[0]));
            waitToast(code[1]);
            assertDialogClosedAndRotationAllowed(controller.get());
        }
        // No refused code may leave a subscription or unlock an issue.
        assertNull(DataManager.currentSubs.currentCustomerSub);
        assertFalse(boughtMark(controller.get(), "Winter Crossings"));
    }
}
