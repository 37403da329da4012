/*
 * Polls Android's DownloadManager once a second for a single download and republishes its progress
 * through a shared PublishSubject. createDownloadProgressObservable runs the polling on the io
 * scheduler and subscribes an observer on the main thread. That observer forwards each
 * DownloadingObject to the subject, which observeDownloadProgress exposes to listeners. Progress
 * is pushed only in steps of at least five percentage points, measured against the value stored in
 * the repository, which is updated at the same time. An ENDED event disposes the observer and
 * stops the timer.
 */
package com.welnebex.digitalpublishingguide.helpers.downloadprogress;

import android.app.DownloadManager;
import android.database.Cursor;

import com.welnebex.digitalpublishingguide.download.DownloadState;
import com.welnebex.digitalpublishingguide.download.DownloadingObject;
import com.welnebex.digitalpublishingguide.helpers.repository.RepositoryInterface;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

public class DownloadProgressObserver {

    private DownloadManager downloadManager;
    private RepositoryInterface repositoryHelper;

    /**
     * One subject serves every download started through this instance, so events for different
     * issues arrive on the same stream and carry their issue id. Being a PublishSubject, it
     * delivers only events emitted after a listener subscribes.
     */
    private PublishSubject<DownloadingObject> publishSubject;

    public DownloadProgressObserver(DownloadManager downloadManager, RepositoryInterface repositoryInterface) {
        this.downloadManager = downloadManager;
        this.repositoryHelper = repositoryInterface;
        publishSubject = PublishSubject.create();
    }

    public Observable<DownloadingObject> observeDownloadProgress() {
        return publishSubject;
    }


    /**
     * Each call starts its own one-second timer for the given download id. Disposing the returned
     * observer stops that polling.
     */
    public DisposableObserver<DownloadingObject> createDownloadProgressObservable(long newDownloadId, String issueId) {
        return getDownloadObservable(newDownloadId, issueId).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribeWith(getDownloadDisposableObserver(issueId));
    }

    private Observable<DownloadingObject> getDownloadObservable(long newDownloadId, String issueId) {
        // interval first fires one second after subscription, and flatMap runs a fresh
        // DownloadManager query on every tick.
        return Observable.interval(1, TimeUnit.SECONDS).flatMap(new Function<Long, ObservableSource<DownloadingObject>>() {
            @Override
            public ObservableSource<DownloadingObject> apply(Long aLong) throws Exception {
                return Observable.create(new ObservableOnSubscribe<DownloadingObject>() {
                    @Override
                    public void subscribe(ObservableEmitter<DownloadingObject> emitter) throws Exception {

                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(newDownloadId);

                        Cursor cursor = downloadManager.query(query);
                        cursor.moveToFirst();

                        // No row for the id is treated as a finished download at 100 percent, so
                        // polling ends.
                        if (cursor.getCount() == 0) {
                            emitter.onNext(new DownloadingObject(issueId, newDownloadId, 100, DownloadState.ENDED));
                        } else {
                            // Success and failure both produce ENDED at 100 percent, so the event
                            // does not tell them apart.
                            if ((cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) ||
                                    (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED)) {

                                emitter.onNext(new DownloadingObject(issueId, newDownloadId, 100, DownloadState.ENDED));

                            } else if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_PENDING) {
                                // Pending downloads are skipped, so only downloads past the
                                // pending status reach this calculation.
                                int downloadedSoFar = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                int totalSize = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                                // The division is done in double to avoid integer truncation. For
                                // example, 3,000,000 of 10,000,000 bytes gives 30.
                                int percentage = (int) ((double) downloadedSoFar / totalSize * 100);

                                // A value is emitted only when it is at least 5 points above the
                                // stored progress. With 24 stored, 30 is saved and emitted. With
                                // 27 stored, nothing is sent and 27 stays, so small steps
                                // accumulate until the gap reaches 5.
                                if (percentage - repositoryHelper.getDownloadObject(issueId).getDownloadProgress() >= 5) {
                                    repositoryHelper.updateDownloadedObjectProgress(issueId, percentage);
                                    emitter.onNext(new DownloadingObject(issueId, newDownloadId, percentage, DownloadState.OK_DIFFERENCE));
                                }
                            }
                        }
                        // The cursor is closed on every path through a tick. The inner observable
                        // never completes, and flatMap merges each tick's output.
                        cursor.close();
                    }
                });
            }
        });
    }

    private DisposableObserver<DownloadingObject> getDownloadDisposableObserver(String issueId) {
        return new DisposableObserver<DownloadingObject>() {
            @Override
            public void onNext(DownloadingObject downloadingObject) {
                // Events are forwarded before the state check, so listeners also receive the final
                // ENDED event.
                publishSubject.onNext(downloadingObject);

                switch (downloadingObject.getDownloadState()) {
                    case ENDED:
                        // Completing disposes this observer, which cancels the interval and ends
                        // polling for this download.
                        onComplete();
                        break;
                }
            }


            @Override
            public void onError(Throwable e) {
                // Errors are not passed to the subject. Polling simply stops, and listeners get no
                // ENDED event.
                dispose();
            }

            @Override
            public void onComplete() {
                dispose();
            }
        };
    }
}
