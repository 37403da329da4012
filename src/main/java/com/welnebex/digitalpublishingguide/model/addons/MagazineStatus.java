/*
 * Room entity holding the per-issue record of title, archive and file paths, download id and
 * progress, full and preview download codes, store product id and buy status. Rows go in the
 * magazinestatuses table keyed by the issue id. Two fields are stored under column names that
 * differ from the field names. The setters do no range or null checks, so any value given is what
 * gets stored.
 */
package com.welnebex.digitalpublishingguide.model.addons;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "magazinestatuses")
public class MagazineStatus {

    private String title;
    /**
     * As the primary key, the id must be non-null; inserting two records with the same id
     * conflicts on this key.
     */
    @PrimaryKey
    @NonNull
    private String id;
    /**
     * Stored in the column lastMagazineStatusDownloadId, so queries must use that name rather than
     * the field name.
     */
    @ColumnInfo(name = "lastMagazineStatusDownloadId")
    private long downloadId;
    private String zipFile;
    /**
     * Full and preview download states are kept as separate int codes whose meanings are not
     * defined in this class.
     */
    private int fullStatusDownload;
    private int previewStatusDownload;

    private int downloadProgress;
    /**
     * Stored in the column storeProductId rather than productId.
     */
    @ColumnInfo(name = "storeProductId")
    private String productId;
    private String pathFile;
    private int buyStatus;


    /**
     * Room reaches each private field through its getter and setter pair, so renaming only one of
     * the two breaks that column's mapping.
     */
    public int getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }


    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getPathFile() {
        return pathFile;
    }

    public void setPathFile(String pathFile) {
        this.pathFile = pathFile;
    }


    public int getBuyStatus() {
        return buyStatus;
    }

    public void setBuyStatus(int buyStatus) {
        this.buyStatus = buyStatus;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    public String getZipFile() {
        return zipFile;
    }

    public void setZipFile(String zipFile) {
        this.zipFile = zipFile;
    }

    public int getFullStatusDownload() {
        return fullStatusDownload;
    }

    public void setFullStatusDownload(int fullStatusDownload) {
        this.fullStatusDownload = fullStatusDownload;
    }

    public int getPreviewStatusDownload() {
        return previewStatusDownload;
    }

    public void setPreviewStatusDownload(int previewStatusDownload) {
        this.previewStatusDownload = previewStatusDownload;
    }

}
