package com.welnebex.digitalpublishingguide.download;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

/**
 * <h5>Access Level</h5>
 * Public <br>
 *
 * <h5>Description</h5>
 * This class handles publication downloads. <br>
 * Download is enqueued with {@link DownloadManager}.
 *
 *
 * <h5> Usage </h5>
 * To use this class create its instance and call {@link #downloadFile(String, Context, String, String)} with required parameters <br>
 *
 * <h5> Example </h5>
 * <pre class="prettyprint lang-java">
 *      DownloadService downloadService = new DownloadService();
 *      long downloadId = downloadService.downloadFile("{URL}", context, "Title", "{FilePath}")
 *  </pre>
 */
public class DownloadService {

    /**
     * <h5>Description</h5>
     * Method that enqueues the download
     *
     * @param url         {@link String} URL of publication
     * @param context     {@link Context} context
     * @param title       {@link String} Title of publication
     * @param filePath    {@link String} name and format of the zipped file
     * @return {@code long} downloadId, enqueued by the {@link DownloadManager}
     */
    public long downloadFile(String url, Context context, String title, String filePath) {
        // DownloadManager.Request accepts only http and https URIs and throws
        // IllegalArgumentException for any other scheme.
        Uri issueUri = Uri.parse(url);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(issueUri);
        request.setTitle(title);
        request.setVisibleInDownloadsUi(true);
        // The file is saved under the app's external Downloads folder with filePath as its name.
        // This folder needs no storage permission and is removed on uninstall.
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, filePath);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        // The completion broadcast carries this id in EXTRA_DOWNLOAD_ID. DownloadBroadcastReceiver
        // uses it to look up the matching MagazineStatus.
        return downloadManager.enqueue(request);
    }
}
