package com.welnebex.digitalpublishingguide.model;

import com.welnebex.digitalpublishingguide.model.addons.MagazineStatus;
import com.welnebex.digitalpublishingguide.model.purchases.IssuePurchase;

/**
 * What the details screen shows about one issue: its status row, its purchase (null when not
 * bought) and whether the store offers subscriptions.
 */
public class MagazineDetails {

    private MagazineStatus magazineStatus;
    private IssuePurchase issuePurchase;
    private boolean areSubsPresent;

    public MagazineStatus getMagazineStatus() {
        return magazineStatus;
    }

    public void setMagazineStatus(MagazineStatus magazineStatus) {
        this.magazineStatus = magazineStatus;
    }

    public IssuePurchase getIssuePurchase() {
        return issuePurchase;
    }

    public void setIssuePurchase(IssuePurchase issuePurchase) {
        this.issuePurchase = issuePurchase;
    }

    public boolean isAreSubsPresent() {
        return areSubsPresent;
    }

    public void setAreSubsPresent(boolean areSubsPresent) {
        this.areSubsPresent = areSubsPresent;
    }
}
