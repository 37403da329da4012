/*
 * Keeps the Google Play SkuDetails for issues and for subscriptions in memory. Each save replaces
 * a whole list, and lookups scan it for a product id.
 */
package com.welnebex.digitalpublishingguide.helpers.repository;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

public class CachedBillingRepository {

    private List<SkuDetails> issuesSkuDetails;
    private List<SkuDetails> subsSkuDetails;

    public CachedBillingRepository() {
        issuesSkuDetails = new ArrayList<>();
        subsSkuDetails = new ArrayList<>();
    }

    public void saveIssues(List<SkuDetails> issuesSkuDetails) {
        this.issuesSkuDetails.clear();
        // A null or empty argument leaves the cached list empty, because clear runs first.
        if (issuesSkuDetails != null && issuesSkuDetails.size() > 0)
            this.issuesSkuDetails.addAll(issuesSkuDetails);
    }

    public void saveSubs(List<SkuDetails> subsSkuDetails) {
        this.subsSkuDetails.clear();
        if (subsSkuDetails != null && subsSkuDetails.size() > 0)
            this.subsSkuDetails.addAll(subsSkuDetails);
    }

    /**
     * Returns the internal list itself, so a later save changes what callers hold.
     */
    public List<SkuDetails> getIssues() {
        return issuesSkuDetails;
    }

    public List<SkuDetails> getSubs() {
        return subsSkuDetails;
    }

    /**
     * Returns the first entry whose SKU equals productId, or null when none does, including when
     * productId is null.
     */
    public SkuDetails getIssueByProductId(String productId) {
        for (SkuDetails sd : issuesSkuDetails) {
            if (sd.getSku().equals(productId))
                return sd;
        }
        return null;
    }

    public SkuDetails getSubByProductId(String productId) {
        for (SkuDetails sd : subsSkuDetails) {
            if (sd.getSku().equals(productId))
                return sd;
        }
        return null;
    }
}
