package com.welnebex.digitalpublishingguide.details;

import com.welnebex.digitalpublishingguide.base.basics.BaseView;
import com.welnebex.digitalpublishingguide.model.addons.MagazineStatus;

import java.util.List;

/**
 * Implemented by the activity that hosts DetailsFragment.
 */
public interface FragmentListener extends BaseView {

    void changeToolbar(boolean areWeInDetailsFragment);

    void setToolbarTitle(String toolbarTitle);

    void showSubsDialog();

    void showDeleteFragment(String issueId, String issueTitle, boolean isPdfExisting);

    void changeItemsMagazineStatus(int position, List<MagazineStatus> magazineStatuses);

    void openPdfActivity(String pathFile, String id);

    void buyIssue(String productId);

    void observeDownloadProgress(long downloadId, String issueId);

    void changeIssuesRecyclerViewPosition(int position);

    void removeDetailsFragment();

    /**
     * Shows the filter button and attaches its listener once the statuses are loaded.
     */
    void enableFiltering();
}
