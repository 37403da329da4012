/*
 * Tests buying an issue and subscribing through PaidBilling, a fake that stands in for Play
 * billing, against the stub backend. The fake records the SKU of each billing flow, answers with
 * codes the test sets and counts acknowledgements. Its reportPurchase pushes a purchase into
 * onPurchasesUpdated the way Play would. The tests then check 1008's saved buy status, toasts, the
 * purchases the backend recorded, the orientation lock and the subscription dialog's modes. Each
 * test gets a fresh backend and a fresh billing fake, with issue_1008 priced.
 */
package com.welnebex.digitalpublishingguide;

import static com.welnebex.digitalpublishingguide.AppTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.*;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnebex.digitalpublishingguide.helpers.payments.google.ReactivePlayBilling;
import com.welnebex.digitalpublishingguide.helpers.payments.google.model.*;
import com.welnebex.digitalpublishingguide.mainfeed.MainActivity;
import com.welnebex.digitalpublishingguide.utils.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.*;

import io.reactivex.Observable;
import io.reactivex.Single;
import stubbackend.StubBackend;

/** Buying an issue, subscribing and the subscription dialog (issue 10). */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * Play billing when paid, played by the tests (the host's answers unpaid): connected, SKU
     * details for the prices given, owned in-app purchases, billing flows answering flowCode,
     * acknowledgements answering ackCode, purchases reported as Play reports them.
     */
    static class PaidBilling extends ReactivePlayBilling {
        /**
         * Prices keyed by product id. An id without a price is left out of the SKU details.
         */
        final Map<String, String> prices = new HashMap<>();
        final List<Purchase> owned = new ArrayList<>();
        final List<String> flows = new ArrayList<>();
        /**
         * flowCode answers billing flows, ackCode answers acknowledgements, and acks counts the
         * acknowledgement calls.
         */
        int flowCode = BillingClient.BillingResponseCode.OK, ackCode = BillingClient.BillingResponseCode.OK, acks;

        PaidBilling() {
            super(RuntimeEnvironment.getApplication());
        }

        /**
         * Always reports a connected client without touching Play.
         */
        @Override public Observable<GoogleConnectionResult> connect() {
            return Observable.just(new GoogleConnectionResult(true));
        }

        @Override public Single<GoogleQueriedItems> queryInAppsForPurchase(List<String> ids) {
            // fromCallable reads prices only when the query runs, so prices added after
            // construction still show up.
            return Single.fromCallable(() -> {
                List<SkuDetails> details = new ArrayList<>();
                for (String id : ids) {
                    if (prices.containsKey(id)) {
                        details.add(new SkuDetails("{\"productId\":\"" + id + "\",\"type\":\"inapp\",\"price\":\"" + prices.get(id) + "\"}"));
                    }
                }
                return new GoogleQueriedItems(true, details);
            });
        }

        @Override public Single<GoogleQueriedItems> querySubsForPurchase(List<String> ids) {
            // Subscriptions are looked up in the same price map as in-app items.
            return queryInAppsForPurchase(ids);
        }

        @Override public Single<GoogleAlreadyPurchasedItems> queryForBoughtInApps() {
            // Returns the test's owned list as the already bought items.
            return Single.just(new GoogleAlreadyPurchasedItems(owned, true));
        }

        @Override public Single<GoogleItemPurchaseResponse> purchaseInApp(SkuDetails details, Activity activity) {
            // Only records the SKU and answers flowCode. The purchase itself arrives only when the
            // test calls reportPurchase.
            flows.add(details.getSku());
            return Single.just(new GoogleItemPurchaseResponse(flowCode));
        }

        @Override public Single<GoogleItemPurchaseResponse> purchaseSub(SkuDetails details, Activity activity) {
            // Subscription flows go into the same flows list, where the subscription test waits
            // for its SKU.
            return purchaseInApp(details, activity);
        }

        @Override public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            acks++;
            // The listener is answered synchronously with ackCode, so each acknowledgement attempt
            // adds one to acks.
            listener.onAcknowledgePurchaseResponse(BillingResult.newBuilder().setResponseCode(ackCode).build());
        }

        void reportPurchase(String productId) throws Exception {
            // The BillingResult is default-built, and the purchase list holds the single purchase
            // for this product.
            onPurchasesUpdated(BillingResult.newBuilder().build(), Collections.singletonList(purchase(productId)));
        }
    }

    /** A Play purchase, not yet acknowledged, as the billing library reads Play's JSON. */
    static Purchase purchase(String productId) throws Exception {
        // The order id and token are derived from the product id. The purchase has state 0, is not
        // acknowledged and carries an empty signature.
        return new Purchase("{\"orderId\":\"GPA." + productId + "\",\"productId\":\"" + productId + "\",\"purchaseTime\":"
                + System.currentTimeMillis() + ",\"purchaseState\":0,\"purchaseToken\":\"t" + productId + "\",\"acknowledged\":false}", "");
    }

    /**
     * The %s takes the failure reason shown inside the toast.
     */
    private static final String FAILURE = "An error occurred (%s). Please try again or contact support.";
    private StubBackend backend;
    /**
     * A per-instance copy of the shipped data that tests edit before restarting the backend with
     * it.
     */
    private final JsonObject data = JsonParser.parseString(shippedData()).getAsJsonObject();
    private PaidBilling billing;

    public PurchaseTest() throws Exception {}

    @Before
    public void setUp() throws Exception {
        backend = startBackend();
        billing = new PaidBilling();
        // Only issue_1008 has a price by default, so other SKUs get no details.
        billing.prices.put("issue_1008", "€3.99");
    }

    private static int buyStatus() {
        // Reads the status row for 1008, the issue the tests buy.
        return inRoom(dao -> dao.getMagazineStatusById("1008").getBuyStatus());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void buy(MainActivity activity) {
        // The flow count is taken before the click, so a second buy waits for a new flow instead
        // of seeing the old one.
        int flows = billing.flows.size();
        detailButton(activity, "Buy").performClick();
        waitUntil("the billing flow", () -> billing.flows.size() > flows);
    }

    private static void waitStatusReset(MainActivity activity) {
        // The Buy button coming back shows the status was reset, and the status must then read 0.
        waitUntil("the status reset", () -> detailButton(activity, "Buy") != null);
        assertEquals(0, buyStatus());
    }

    @Test
    public void boughtIssueIsPostedAcknowledgedAndShownBought() throws Exception {
        MainActivity activity = launch(null, billing).get();
        openDetails(activity, 0);
        buy(activity);
        assertEquals("[issue_1008]", billing.flows.toString());
        // While the flow is open, the status reads 555 and orientation is locked to user portrait.
        assertEquals(555, buyStatus());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, activity.getRequestedOrientation());

        billing.reportPurchase("issue_1008");
        waitToast("Purchase completed.");
        // The backend must have recorded the posted purchase of 1008.
        assertEquals("[1008]", backend.purchasedIssueIds(backend.customerIds().get(0)).toString());
        // Exactly one acknowledgement is made after a successful post.
        assertEquals(1, billing.acks);
        waitUntil("the issue bought", () -> boughtMark(activity, "Spring Tides") && detailButton(activity, "Download") != null);
        assertFalse(boughtMark(activity, "The Net Menders"));
        // The status changes from 555 to 45 once the purchase is done.
        waitUntil("the bought status", () -> buyStatus() == 45);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void buyWithUnpaidBillingOrNoNetworkResetsTheStatus() throws Exception {
        MainActivity activity = launch(null, null).get();
        // With no paid billing, the launch shows this failure toast.
        assertTrue(ShadowToast.showedToast(String.format(FAILURE, "obtaining store and connecting to billing service")));
        openDetails(activity, 0);
        detailButton(activity, "Buy").performClick();
        waitToast(String.format(FAILURE, "Cannot find SkuDetail. Try again later."));
        waitStatusReset(activity);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        // With the network gone, Buy fails before billing and the status is reset again.
        setNetwork(null);
        detailButton(activity, "Buy").performClick();
        waitToast("Please turn on the internet.");
        waitStatusReset(activity);
    }

    @Test
    public void failedAcknowledgmentAndRejectedPostEndTheBuy() throws Exception {
        MainActivity activity = launch(null, billing).get();
        // Every acknowledgement now answers ERROR.
        billing.ackCode = BillingClient.BillingResponseCode.ERROR;
        openDetails(activity, 0);
        buy(activity);
        billing.reportPurchase("issue_1008");
        waitToast("The purchase could not be confirmed with the store. Please try again.");
        // A failing acknowledgement is tried three times in all before the toast appears.
        assertEquals(3, billing.acks);
        waitStatusReset(activity);

        backend.reset(); // the backend forgets the customer, so it rejects the post
        buy(activity);
        billing.reportPurchase("issue_1008");
        waitToast("There was a problem with your purchase. Please contact support.");
        // Still three, because a rejected post adds no acknowledgement.
        assertEquals(3, billing.acks);
        waitStatusReset(activity);
    }

    @Test
    public void disabledPaymentsSkipBilling() throws Exception {
        // With payments disabled, the launch must make no billing calls, send no subscriptions
        // request and show no toasts.
        data.getAsJsonObject("store").addProperty("payments_enabled", false);
        backend = startBackend(data.toString());
        MainActivity activity = launch(null, billing).get();
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(backend.requestLog().toString().contains("subscriptions"));
        // The subscribe button stays hidden when payments are disabled.
        assertEquals(View.GONE, activity.findViewById(R.id.subscribe_magazine_button).getVisibility());
    }

    @Test
    public void subscriptionDialogSellsThePeriodsAndShowsTheOngoingSubscription() throws Exception {
        // The issue's SKU equals its id, the key the given SQL updates its price by
        data.getAsJsonArray("issues").get(0).getAsJsonObject().addProperty("product_id", "1008");
        backend = startBackend(data.toString());
        // Prices for the issue's SKU and three subscription periods. Periods without a price stay
        // hidden in the dialog.
        billing.prices.putAll(Map.of("1008", "€9.99", "sub_one_month", "€5.55", "sub_three_months", "€12.55", "sub_one_year", "€44.55"));
        MainActivity activity = launch(null, billing).get();
        openDetails(activity, 0);
        assertNotNull(detailButton(activity, "Buy €9.99"));
        activity.findViewById(R.id.detail_subscribe_button).performClick();

        View buy = dialog(activity, "subscriptions");
        assertEquals("Subscribe to read every issue published during your subscription.", text(buy, R.id.s11));
        assertEquals("1 month: €5.55", text(buy, R.id.buy_one_month));
        assertEquals("3 months: €12.55", text(buy, R.id.buy_three_month));
        assertEquals("1 year: €44.55", text(buy, R.id.buy_year_sub));
        for (int id : new int[]{R.id.buy_one_week, R.id.buy_two_months, R.id.buy_six_months}) {
            assertEquals(View.GONE, buy.findViewById(id).getVisibility());
        }
        buy.findViewById(R.id.buy_three_month).performClick();
        // The click starts a flow for sub_three_months, which the fake records in flows.
        waitUntil("the billing flow", () -> billing.flows.contains("sub_three_months"));
        billing.reportPurchase("sub_three_months");
        waitToast("Purchase completed.");
        // The subscription must unlock the issue, so Download replaces Buy.
        waitUntil("the issue unlocked", () -> detailButton(activity, "Download") != null);

        String expiry = backend.purchases(backend.customerIds().get(0)).getAsJsonArray("subscription_purchases")
                .get(0).getAsJsonObject().get("expires_at").getAsString();
        activity.findViewById(R.id.subscribe_magazine_button).performClick();
        View ongoing = dialog(activity, "subscriptions");
        assertEquals("Your subscription is valid until " + DateUtils.formatDateToReadableFormat(expiry) + ".", text(ongoing, R.id.s11));
        // Once subscribed, the dialog switches to its ongoing mode.
        assertEquals("You have an active subscription.", text(ongoing, R.id.buy_sub_dialog_textview));
    }

    @Test
    public void subscriptionWithoutAPriceGivesTheInvalidMode() throws Exception {
        // Removes the price from the second google_play subscription entry.
        data.getAsJsonObject("subscriptions").getAsJsonArray("google_play").get(1).getAsJsonObject().remove("price");
        backend = startBackend(data.toString());
        MainActivity activity = launch(null, billing).get();
        activity.findViewById(R.id.subscribe_magazine_button).performClick();
        View invalid = dialog(activity, "subscriptions");
        assertEquals("Something went wrong. Please try again.", text(invalid, R.id.s11));
        // In the invalid mode, the whole container of buy buttons is hidden.
        assertEquals(View.GONE, invalid.findViewById(R.id.ll_button_subs_container).getVisibility());
    }
}
