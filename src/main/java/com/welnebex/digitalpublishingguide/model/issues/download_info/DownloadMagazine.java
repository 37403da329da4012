package com.welnebex.digitalpublishingguide.model.issues.download_info;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Where to download an issue's zip (full or preview) and how big it is.
 */
public class DownloadMagazine {

    /**
     * An http(s) URL, as DownloadManager accepts no other scheme.
     */
    @Expose
    @SerializedName("url")
    private String url;

    /**
     * Size of the zip in bytes.
     */
    @Expose
    @SerializedName("file_size")
    private long fileSize;

    public String getUrl() {
        return url;
    }

    public long getFileSize() {
        return fileSize;
    }
}
