package com.welnebex.digitalpublishingguide.download;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * <h5>Access Level</h5>
 * Public <br>
 *
 * <h5>Description</h5>
 * Object that wraps data for a publication currently downloading. <br>
 * Use constructors to feed this object.
 *
 * <h5> Usage </h5>
 * To use this class create an instance of it with desired constructor for example; <br>
 *
 * DownloadingObject object = new DownloadingObject(String, long, int, DownloadState)
 *
 * <h5> Example </h5>
 * <pre class="prettyprint lang-java">
 *      DownloadingObject downloadingObject = new DownloadingObject()
 *  </pre>
 */
@Entity(tableName = "downloading")
public class DownloadingObject {
    /**
     * Fields a constructor leaves unset keep Java defaults: null for downloadState and id, 0 for
     * downloadProgress and downloadId.
     */
    @Ignore
    private DownloadState downloadState;
    private int downloadProgress;
    @PrimaryKey
    @NonNull
    private String id;
    private long downloadId;

    public DownloadingObject() {
    }

    /**
     * downloadState has no setter, so it can be given only through this constructor or the
     * four-argument one.
     */
    @Ignore
    public DownloadingObject(DownloadState downloadState) {
        this.downloadState = downloadState;
    }

    @Ignore
    public DownloadingObject(String id) {
        this.id = id;
    }

    @Ignore
    public DownloadingObject(String id, long downloadId, int downloadProgress, DownloadState downloadState) {
        this.id = id;
        this.downloadId = downloadId;
        this.downloadProgress = downloadProgress;
        this.downloadState = downloadState;
    }

    /**
     * Only the progress is set here; id stays null and downloadId stays 0.
     */
    @Ignore
    public DownloadingObject(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    @Ignore
    public DownloadingObject(String id, long downloadId, int downloadProgress) {
        this.id = id;
        this.downloadId = downloadId;
        this.downloadProgress = downloadProgress;
    }

    @Ignore
    public DownloadingObject(String id, long downloadId) {
        this.id = id;
        this.downloadId = downloadId;
    }

    public DownloadState getDownloadState() {
        return downloadState;
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }
}
