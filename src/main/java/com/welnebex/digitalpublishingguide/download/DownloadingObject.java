package com.welnebex.digitalpublishingguide.download;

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
public class DownloadingObject {
    /**
     * Fields a constructor leaves unset keep Java defaults: null for downloadState and id, 0 for
     * downloadProgress and downloadId.
     */
    private DownloadState downloadState;
    private int downloadProgress;
    private String id;
    private long downloadId;

    public DownloadingObject() {
    }

    /**
     * downloadState has no setter, so it can be given only through this constructor or the
     * four-argument one.
     */
    public DownloadingObject(DownloadState downloadState) {
        this.downloadState = downloadState;
    }

    public DownloadingObject(String id) {
        this.id = id;
    }

    public DownloadingObject(String id, long downloadId, int downloadProgress, DownloadState downloadState) {
        this.id = id;
        this.downloadId = downloadId;
        this.downloadProgress = downloadProgress;
        this.downloadState = downloadState;
    }

    /**
     * Only the progress is set here; id stays null and downloadId stays 0.
     */
    public DownloadingObject(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public DownloadingObject(String id, long downloadId, int downloadProgress) {
        this.id = id;
        this.downloadId = downloadId;
        this.downloadProgress = downloadProgress;
    }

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
