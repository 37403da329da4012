package com.welnebex.digitalpublishingguide.mainfeed.issues_recyler;

import android.widget.ImageView;

/**
 * Callbacks of MagazineIssuesAdapter, implemented by the activity that shows the issues grid.
 */
public interface MagazineIssuesListener {

    void onIssueClick(String id, ImageView magazineCover, int magazinePosition);

    /**
     * Called only for an issue with a downloaded file. isPdfExisting is true when the full issue is
     * downloaded and false when only the preview is.
     */
    void onIssueLongClick(String id, String title, boolean isPdfExisting);

    boolean isArticleNew(String publishedAt);
}
