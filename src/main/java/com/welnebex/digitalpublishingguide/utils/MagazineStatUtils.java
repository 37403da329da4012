package com.welnebex.digitalpublishingguide.utils;

import com.welnebex.digitalpublishingguide.model.addons.MagazineStatus;

/**
 * Reads the status codes of a MagazineStatus. A null status means no status row, i.e. nothing
 * downloaded or being bought.
 * Download statuses: 797 downloading, 0 not downloaded, 2 downloaded. Buy status: 555 purchase
 * in progress, 45 purchased, 0 none.
 */
public class MagazineStatUtils {

    private static final int STATUS_DOWNLOADING = 797;
    private static final int STATUS_DOWNLOADED = 2;
    private static final int STATUS_BUYING = 555;

    public static int getMagazineFullStatusDownload(MagazineStatus status) {
        return status == null ? 0 : status.getFullStatusDownload();
    }

    public static int getMagazinePreviewStatusDownload(MagazineStatus status) {
        return status == null ? 0 : status.getPreviewStatusDownload();
    }

    public static boolean isMagazinePreviewDownloading(MagazineStatus status) {
        return getMagazinePreviewStatusDownload(status) == STATUS_DOWNLOADING;
    }

    public static boolean isMagazineFullDownloading(MagazineStatus status) {
        return getMagazineFullStatusDownload(status) == STATUS_DOWNLOADING;
    }

    public static boolean isMagazineDownloadedFully(MagazineStatus status) {
        return getMagazineFullStatusDownload(status) == STATUS_DOWNLOADED;
    }

    public static boolean isMagazinePreviewDownloaded(MagazineStatus status) {
        return getMagazinePreviewStatusDownload(status) == STATUS_DOWNLOADED;
    }

    /**
     * True while a purchase is in progress (buy status 555); a finished purchase does not count.
     */
    public static boolean isMagazineInBoughtMode(MagazineStatus status) {
        return status != null && status.getBuyStatus() == STATUS_BUYING;
    }

    /**
     * True while the full file or the preview is downloading.
     */
    public static boolean isFileDownloading(MagazineStatus status) {
        return isMagazineFullDownloading(status) || isMagazinePreviewDownloading(status);
    }

    /**
     * True when the full file or the preview is on disk.
     */
    public static boolean isMagazineDownloaded(MagazineStatus status) {
        return isMagazineDownloadedFully(status) || isMagazinePreviewDownloaded(status);
    }
}
