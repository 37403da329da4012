package com.welnebex.digitalpublishingguide.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.welnebex.digitalpublishingguide.helpers.SharedPreferencesHelper;
import com.welnebex.digitalpublishingguide.helpers.api.PressPadConnectionHelper;
import com.welnebex.digitalpublishingguide.helpers.repository.RepositoryContainer;
import com.welnebex.digitalpublishingguide.helpers.repository.RepositoryInterface;
import com.welnebex.digitalpublishingguide.helpers.room.JengaRoomDatabase;
import com.welnebex.digitalpublishingguide.model.addons.MagazineStatus;
import com.welnebex.digitalpublishingguide.utils.FileUtils;

import io.reactivex.CompletableObserver;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

/**
 * <h5>Access Level</h5>
 * Public <br>
 *
 * <h5>Description</h5>
 * BroadcastReceiver which handles what to do with downloaded files. <br>
 * Helpers are created lazily by {@link #setHelpers(Context)} once a download id is received.
 */
public class DownloadBroadcastReceiver extends BroadcastReceiver {
    /**
     * These helpers are built once by setHelpers and reused by later broadcasts delivered to this
     * same receiver instance.
     */
    private RepositoryInterface repositoryHelper;
    private CompositeDisposable compositeDisposable;
    private ZipHelper zipHelper;
    /**
     * Suffixes matched against the unzipped paths. The second also matches names that end in "pdf"
     * without a dot.
     */
    private String pdf = ".pdf";
    private String pdf2 = "pdf";

    @Override
    public void onReceive(Context context, Intent intent) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        // Broadcasts with no download id, or with the -1 default, return before any helper is
        // built. All later methods rely on the helpers being non-null.
        if (intent != null && intent.hasExtra(DownloadManager.EXTRA_DOWNLOAD_ID)) {
            if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != -1) {
                setHelpers(context);
                chooseAction(context, intent, downloadManager);
            }
        }
    }

    /**
     * <h5>Description</h5>
     * Constructor of helper classes
     *
     * @param context Context {@link Context}
     */
    private void setHelpers(Context context) {
        // Each helper is created only while it is still null, so a repeated call keeps the
        // existing ones and their tracked subscriptions.
        if (repositoryHelper == null) {
            repositoryHelper = new RepositoryContainer(
                    JengaRoomDatabase.getDatabase(context).jengaDao(),
                    new PressPadConnectionHelper(),
                    new SharedPreferencesHelper(context));
        }
        if (compositeDisposable == null) {
            compositeDisposable = new CompositeDisposable();
        }
        if (zipHelper == null) {
            zipHelper = new ZipHelper();
        }
    }

    /**
     * Clears compositeObject of subscribed Objects
     */
    private void clearCompositeDisposable() {
        // clear disposes every tracked subscription but leaves the container usable for later
        // adds.
        compositeDisposable.clear();
    }

    /**
     * <h5>Description</h5>
     * Method that chooses what action is to be taken based on {@link DownloadManager} received status
     *
     * @param context         Context {@link Context}
     * @param intent          Intent {@link Intent}
     * @param downloadManager DownloadManager {@link DownloadManager}
     */
    private void chooseAction(final Context context, Intent intent, DownloadManager downloadManager) {
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        // The cursor is queried here and read later inside onSuccess, on an io thread.
        final Cursor cursor = downloadManager.query(query);

        repositoryHelper.getIssuesMagazineStatusByDownloadId(downloadId)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new SingleObserver<MagazineStatus>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onSuccess(MagazineStatus magazineStatus) {
                        // An empty cursor means DownloadManager has no row for this id. That case
                        // is handled as a failure with status 0.
                        if (cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                            int status = cursor.getInt(columnIndex);
                            // Other DownloadManager statuses, such as pending, running or paused,
                            // lead to no update.
                            switch (status) {
                                case DownloadManager.STATUS_FAILED:
                                    updateMagazineStatus(0, magazineStatus, context, null);
                                    break;
                                case DownloadManager.STATUS_SUCCESSFUL:
                                    unzipDownloadedFile(2, magazineStatus, context);
                                    break;
                            }
                        } else {
                            updateMagazineStatus(0, magazineStatus, context, null);
                        }
                        cursor.close();
                    }

                    @Override
                    public void onError(Throwable e) {
                        cursor.close();
                    }
                });
    }

    /**
     * <h5>Description</h5>
     * Method that unzips the downloaded file
     *
     * @param downloadStatus  int 2 for a successful download, 0 for a failed one
     * @param magazineStatus  {@link MagazineStatus} {@link MagazineStatus}
     * @param context         Context {@link Context}
     */
    private void unzipDownloadedFile(final int downloadStatus, final MagazineStatus magazineStatus, Context context) {
        // ZipHelper appends entry names directly to this path, so the path must end with a
        // separator.
        String parentFolder = FileUtils.getParentFolder(context);
        zipHelper.unzip(magazineStatus.getZipFile(), parentFolder)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new SingleObserver<List<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onSuccess(List<String> unzippedFiles) {
                        // Only the first path ending in pdf is passed on. If no entry matches,
                        // there is no status update and no broadcast.
                        for (String filePath : unzippedFiles) {
                            if (filePath.endsWith(pdf) || filePath.endsWith(pdf2)) {
                                updateMagazineStatus(downloadStatus, magazineStatus, context, filePath);
                                break;
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Unzip errors go through the failed-download update, and the broadcast
                        // carries 0, a failed download.
                        DownloadBroadcastReceiver.this.onError(magazineStatus, 0, context);
                    }
                });
    }

    /**
     * <h5>Description</h5>
     * Method that updates {@link MagazineStatus} status, deleting the preview download files first when needed
     *
     * @param downloadStatus  int 2 for a successful download, 0 for a failed one
     * @param magazineStatus  {@link MagazineStatus} {@link MagazineStatus}
     * @param context         Context {@link Context}
     * @param pathFile        {@link String} path of the unzipped publication
     */
    public void updateMagazineStatus(final int downloadStatus, final MagazineStatus magazineStatus, final Context context, final String pathFile) {
        // Only 2 and 0 are handled. Any other value does nothing.
        switch (downloadStatus) {
            case 2:
                // When both conditions hold, the preview record is deleted first. The success
                // update runs only after that deletion completes, and a deletion error takes the
                // failed path instead.
                if (magazineStatus.getFullStatusDownload() == 797
                        && magazineStatus.getPreviewStatusDownload() == 2) {
                    // No scheduler is set on this Completable, so it is subscribed on the caller's
                    // thread.
                    repositoryHelper.deletePreviewFileFromDatabase(magazineStatus.getId()).subscribe(new CompletableObserver() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            compositeDisposable.add(d);
                        }

                        @Override
                        public void onComplete() {
                            updateMagazineStatusOnSuccess(downloadStatus, magazineStatus, context, pathFile);
                        }

                        @Override
                        public void onError(Throwable e) {
                            DownloadBroadcastReceiver.this.onError(magazineStatus, 0, context);
                        }
                    });
                } else {
                    updateMagazineStatusOnSuccess(downloadStatus, magazineStatus, context, pathFile);
                }
                break;
            case 0:
                onError(magazineStatus, downloadStatus, context);
                break;
        }
    }

    private void updateMagazineStatusOnSuccess(final int downloadStatus, final MagazineStatus magazineStatus,
                                               final Context context, String pathFile) {
        repositoryHelper.updateMagazineStatusAfterSuccessfulDownloadSingle(pathFile, magazineStatus)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onComplete() {
                        sendIntentToMainActivity(downloadStatus, context, magazineStatus);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });
    }

    /**
     * <h5>Description</h5>
     * Method that updates {@link MagazineStatus} status if there was an error on {@link #updateMagazineStatus(int, MagazineStatus, Context, String)}
     *
     * @param magazineStatus  {@link MagazineStatus} {@link MagazineStatus}
     * @param downloadStatus  int 2 for a successful download, 0 for a failed one
     * @param context Context {@link Context}
     */
    private void onError(MagazineStatus magazineStatus, final int downloadStatus, final Context context) {
        repositoryHelper.updateMagazineStatusAfterFailedDownload(magazineStatus)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onComplete() {
                        // The broadcast is sent only once the failed-status write has completed.
                        sendIntentToMainActivity(downloadStatus, context, magazineStatus);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // When the failed-status write errors, subscriptions are cleared and no
                        // broadcast is sent.
                        clearCompositeDisposable();
                    }
                });
    }

    /**
     * <h5>Description</h5>
     * Method that broadcasts the status update so the UI can refresh
     *
     * @param downloadStatus int 2 for a successful download, 0 for a failed one
     * @param context        Context {@link Context}
     * @param magazineStatus  {@link MagazineStatus} {@link MagazineStatus}
     */
    private void sendIntentToMainActivity(int downloadStatus, Context context, MagazineStatus magazineStatus) {
        Intent broadcastReceiverIntent = new Intent();
        // This action must match the one the UI side filters on. The extras are id, status (2 or
        // 0) and title.
        broadcastReceiverIntent.setAction("com.welnebex.digitalpublishingguide.UPDATE_UI");
        broadcastReceiverIntent.putExtra("id", magazineStatus.getId());
        broadcastReceiverIntent.putExtra("status", downloadStatus);
        broadcastReceiverIntent.putExtra("title", magazineStatus.getTitle());
        context.sendBroadcast(broadcastReceiverIntent);
    }

}
