package com.welnebex.digitalpublishingguide.helpers;

import com.welnebex.digitalpublishingguide.model.issues.shopissues.ShopIssue;
import com.welnebex.digitalpublishingguide.model.purchases.SubscriptionPurchase;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide state shared by presenters, repositories and the request signer. Nothing here is
 * persisted; the repository copies the ids in at launch.
 */
public class DataManager {

    /**
     * Identity used for customer-scope signatures.
     */
    public static String customerId;

    /**
     * The customer signing secret is derived from it.
     */
    public static String deviceId;

    public static class Feed {
        /**
         * The issues shown in the grid, in display order. Starts empty, never null.
         */
        public static List<ShopIssue> currentlyDisplayedListOfMagz = new ArrayList<>();
    }

    public static class currentSubs {
        /**
         * The customer's active subscription, or null when there is none.
         */
        public static SubscriptionPurchase currentCustomerSub;
    }

    public static class userRegistration {
        /**
         * Set once the first-launch push token has been handed to its receiver.
         */
        public static boolean wasPushTokenInFirstLaunchObtained = false;
    }
}
