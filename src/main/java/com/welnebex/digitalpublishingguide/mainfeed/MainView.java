/*
 * Declares the callbacks that drive the main feed screen: alerts, toasts and snackbars, website
 * and social-media intents, the shop issue lists with their purchase and download statuses, side
 * panel content, subscription offers, rotation locking and the Amazon in-app purchase listener. It
 * extends FragmentListener, and changeItemsMagazineStatus is re-declared with @Override, so that
 * method is part of the parent contract as well.
 */
package com.welnebex.digitalpublishingguide.mainfeed;

import android.app.NotificationManager;
import android.content.Intent;

import com.amazon.device.iap.PurchasingListener;
import com.welnebex.digitalpublishingguide.details.FragmentListener;
import com.welnebex.digitalpublishingguide.model.addons.MagazineStatus;
import com.welnebex.digitalpublishingguide.model.enums.PanelTypes;
import com.welnebex.digitalpublishingguide.model.issues.shopissues.ShopIssue;
import com.welnebex.digitalpublishingguide.model.purchases.IssuePurchase;
import com.welnebex.digitalpublishingguide.model.subs.StoreSubscription;

import java.util.List;

public interface MainView extends FragmentListener {

    /**
     * The overloads differ only in the second argument, a title resource id or a title string, so
     * an int argument binds here and a String binds to the next one.
     */
    void showAlertWithRefreshOrSupportButton(String message, int title, boolean refreshButton);
    void showAlertWithRefreshOrSupportButton(String message, String title, boolean refreshButton);
    void showToast(String message);
    void setWebsiteInfo(Intent intentSite);
    void setFacebookInfo(Intent intentApp, Intent intentSite);
    void setTwitterInfo(Intent intentApp, Intent intentSite);
    void setInstagramInfo(Intent intentApp, Intent intentSite);
    void changeShownMagazines(List<ShopIssue> magazines);
    void setMagazines(List<ShopIssue> magazines);
    void setInitMagazinesData(List<ShopIssue> dbIssues, List<MagazineStatus> magazinesStatus);
    /**
     * Unlike showToast, the message is passed as an int rather than as text.
     */
    void showSnackBar(int message);
    void allowRotation();
    void disableRotation();
    void startIntent(Intent intent);
    /**
     * The restore progress dialog opened here is closed through
     * dismissRestorePurchaseProgressBarDialog, so the two calls work as a pair.
     */
    void showRestorePurchaseProgressBarDialog(int message);
    void dismissRestorePurchaseProgressBarDialog();
    void showNoAvailableMagazineAlert();
    void setSub(boolean active);

    /**
     * Empty and static panels have their own setters, while the social-media kinds share
     * setSocialMediaPanel, which uses the PanelTypes value to tell them apart.
     */
    void setEmptyPanel();
    void setStaticDrawersPanel(String data);
    void setSocialMediaPanel(PanelTypes panelTypes, String data, String accountHandle);
    void showSubscriptionButton(List<StoreSubscription> subscriptionsToSell);

    /**
     * Hands over the Amazon in-app purchasing listener that is to receive purchase responses.
     */
    void registerAmazonPaymentsListener(PurchasingListener purchasingObserver);

    void changeItemsBoughtStatus(int position, List<IssuePurchase> contentPurchase);

    /**
     * Takes a list position together with the status list, matching changeItemsBoughtStatus above.
     */
    @Override
    void changeItemsMagazineStatus(int position, List<MagazineStatus> listStatus);

    /**
     * The download status is a plain int code, and the issue name is passed with it for the
     * message.
     */
    void showToastAfterDownload(int downloadStatus, String issueName);

    NotificationManager getNotificationManager();

    void openSupportDialogWithRestoreMode();

    void changeBoughtIssues(List<IssuePurchase> issuePurchase);

    /**
     * The second overload also carries a list position for the issue being updated.
     */
    void updateDetailsFragment(String idContent);
    void updateDetailsFragment(String idContent, int position);
}
