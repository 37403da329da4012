/*
 * Contract the presenter uses to drive the details screen. It covers issue info, cover alpha,
 * progress, arrows and the action-button row, plus hand-offs for deleting, buying, opening PDFs,
 * observing downloads and permission results.
 */
package com.welnebex.digitalpublishingguide.details;

import android.app.Activity;

import com.welnebex.digitalpublishingguide.base.basics.BaseView;
import com.welnebex.digitalpublishingguide.model.addons.MagazineStatus;

import io.reactivex.Observable;

import java.util.List;

public interface DetailsView extends BaseView {
    void showDeleteAlert(String id, String title, boolean isFullyDownloaded);

    Activity getActivity();

    void refreshAfterDownload(String id);

    void setProgressBarVisibility(boolean visible);

    void setProgressBarDownloadProgress(int progress);

    /**
     * The int overload takes a string resource id for the price; the String overload takes the
     * price text.
     */
    void setMagazineInfo(String headerTitle, String coverUrl, int magazinePrice, boolean hasDescription, String description);

    void setMagazineInfo(String headerTitle, String coverUrl, String magazinePrice, boolean hasDescription, String description);

    void addPreviewButton();

    void addBuyButton(String magazinePrice);

    void addOpenButton();

    void addDownloadButton();

    void cleanButtons();

    void setCoverAlpha(float alpha);

    void cleanFragment();


    void setDeleteButton(boolean downloadComplete);

    void changeStatuses(int positionSelected, List<MagazineStatus> magazinesStatusChanged);

    void openPdfActivity(String pathFile, String id);

    void setBuyIconVisibility(boolean visible);

    void invalidateLayout();

    void showArrows(boolean next, boolean previous);

    /**
     * Positions index the action-button row in the order the add methods were called since the
     * last cleanButtons.
     */
    void setButtonInactiveColor(int position);

    void enableButton(int buttonPosition);

    void buyIssue(String magazineId);

    void observeDownloadProgress(long downloadID, String id);

    void finishFragment();

    void enableSubButton(boolean visible);

    /**
     * Emits permission request results; the fragment creates it on the first call.
     */
    Observable<PermissionResponse> getPermissionPublishSubject();


}
