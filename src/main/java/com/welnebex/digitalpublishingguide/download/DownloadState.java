package com.welnebex.digitalpublishingguide.download;

/**
 * State carried by a DownloadingObject from DownloadProgressObserver.
 */
public enum DownloadState {
    /**
     * The DownloadManager row is gone or has finished, successfully or not.
     */
    ENDED,
    /**
     * Progress rose by at least 5 points since the last stored value.
     */
    OK_DIFFERENCE
}
