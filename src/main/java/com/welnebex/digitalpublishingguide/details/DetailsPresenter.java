/*
 * Drives the issue details screen. It works out which issue to show, loads that issue's purchase,
 * download and subscription state through the repository on the io scheduler, and pushes the
 * resulting buttons, progress bar and cover state to the view on the main thread. Button taps go
 * through chooseActionAfterClickingButton into preview download, full download, open, buy or
 * delete flows. Each flow first reads the issue's stored MagazineStatus and then chains further
 * repository calls. The current id, title, list position, bought and free flags and the loaded
 * ShopIssue are set while details load and read later by the click handlers, so details must load
 * before buttons act. Every subscription joins one CompositeDisposable, which onStop clears.
 */
package com.welnebex.digitalpublishingguide.details;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;

import androidx.fragment.app.Fragment;

import com.welnebex.digitalpublishingguide.R;
import com.welnebex.digitalpublishingguide.base.basics.BaseView;
import com.welnebex.digitalpublishingguide.customviews.DetailButtons;
import com.welnebex.digitalpublishingguide.download.DownloadService;
import com.welnebex.digitalpublishingguide.helpers.DataManager;
import com.welnebex.digitalpublishingguide.helpers.repository.RepositoryContainer;
import com.welnebex.digitalpublishingguide.helpers.repository.RepositoryInterface;
import com.welnebex.digitalpublishingguide.model.MagazineDetails;
import com.welnebex.digitalpublishingguide.model.addons.MagazineStatus;
import com.welnebex.digitalpublishingguide.model.issues.download_info.DownloadMagazine;
import com.welnebex.digitalpublishingguide.model.issues.shopissues.ShopIssue;
import com.welnebex.digitalpublishingguide.model.purchases.IssuePurchase;
import com.welnebex.digitalpublishingguide.utils.AppUtils;
import com.welnebex.digitalpublishingguide.utils.DateUtils;
import com.welnebex.digitalpublishingguide.utils.FileUtils;
import com.welnebex.digitalpublishingguide.utils.MagazineStatUtils;
import com.welnebex.digitalpublishingguide.utils.PermissionUtils;

import io.reactivex.CompletableObserver;
import io.reactivex.Maybe;
import io.reactivex.MaybeObserver;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Presenter for one details fragment. It holds the fragment as a DetailsView and reuses itself
 * when the arrows move to another issue, because loading simply overwrites the current-issue
 * fields.
 */
public class DetailsPresenter {

    /**
     * A download's file name is the issue id plus one of these suffixes, so for id "42" the full
     * and preview files are "42.zip" and "42_preview.zip" and never collide.
     */
    private static final String DOWNLOAD_FULL_EXTENSION = ".zip";
    private static final String DOWNLOAD_PREVIEW_EXTENSION = "_preview.zip";
    /**
     * Cover opacity: full while idle, half while a download runs or a purchase is in progress.
     */
    private float ALPHA_ONE = 1.0f;
    private float ALPHA_HALF = 0.5f;
    private DetailsView detailsView;
    private RepositoryInterface repositoryHelper;
    private CompositeDisposable compositeDisposable;
    private List<IssuePurchase> purchasedIssuesList;
    //current values
    private String currentId;
    private String currentTitle;
    /**
     * Index of the shown issue in DataManager.Feed.currentlyDisplayedListOfMagz. It decides which
     * arrows show and which neighbour the next and previous moves load.
     */
    private int positionInIssuesList;
    /**
     * Set by setDetailInfo on every load and read by isItLeftoverAfterSub when a full copy is
     * opened.
     */
    private boolean isBought;
    private boolean isFree;
    /**
     * True once the permission-result listener has been subscribed since the last onStop.
     */
    private boolean askedForPermissions;
    /**
     * The issue loaded by the last loadDetailsInfoPr; setDetailInfo reads its title, price, covers
     * and description.
     */
    private ShopIssue issue;

    /**
     * The cast fails with ClassCastException unless the view passed in implements DetailsView.
     */
    DetailsPresenter(BaseView view, RepositoryContainer repository) {
        detailsView = (DetailsView) view;
        repositoryHelper = repository;
        compositeDisposable = new CompositeDisposable();
    }

    public void setId(String id) {
        currentId = id;
    }

    int getPositionInIssuesList() {
        return positionInIssuesList;
    }

    public void setCurrentTitle(String title) {
        currentTitle = title;
    }

    public String getCurrentTitle() {
        return currentTitle;
    }

    public String getId() {
        return currentId;
    }

    //when the fragment is created, if bundle is valid then get issue id/position from it and load it, else finish fragment
    public void onDetailsFragmentCreated(Bundle savedInstanceState, Bundle bundle) {
        // Saved state is checked before the arguments, so when both exist its id and position win.
        // A missing position key reads as 0, and a missing id reads as null, which loadDetailsInfo
        // replaces with the current id.
        if (savedInstanceState != null) loadDetailsInfoInitial(savedInstanceState.getString(DetailsFragment.ID),
                savedInstanceState.getInt(DetailsFragment.POSITION));
        else if (bundle != null) {
            loadDetailsInfoInitial(bundle.getString(DetailsFragment.ID), bundle.getInt(DetailsFragment.POSITION));
        } else {
            // With neither bundle there is no issue to show, so the fragment closes itself.
            detailsView.finishFragment();
        }
    }

    private void loadDetailsInfoInitial(String id, int position) {
        // The position is stored before loading starts, because setDetailInfo uses it to decide
        // which arrows show once the data arrives.
        positionInIssuesList = position;
        loadDetailsInfo(id);
    }

    //load details info for the given id; if id is null the current id is used
    public void loadDetailsInfo(String id) {
        // A non-null id becomes the current one. Null reloads whatever issue is already current,
        // for example a refresh after a status change.
        if (id != null) setId(id);
        else id = getId();
        loadDetailsInfoPr(id);
    }

    private void loadDetailsInfoPr(String id) {
        // Chain order: the user's purchases first, then the issue itself, then three lookups
        // combined into one MagazineDetails. Each observeOn switch puts field writes on the main
        // thread and repository calls on io.
        repositoryHelper.getUserBoughtIssues()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(purchases -> {
                    purchasedIssuesList = purchases;
                })
                .doOnError(throwable -> {
                    // A failure here closes the fragment. The error also passes through the later
                    // doOnError and still reaches the subscriber's onError.
                    detailsView.finishFragment();
                })
                .observeOn(Schedulers.io())
                .flatMap(purchases -> {
                    // The purchases value is not used here; it only orders the calls so that the
                    // issue is fetched after the purchase list is stored.
                    return repositoryHelper.getIssue(id);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(shopIssue -> {
                    issue = shopIssue;
                })
                .doOnError(throwable -> {
                    detailsView.finishFragment();
                })
                .observeOn(Schedulers.io())
                .flatMapObservable(shopIssue -> {
                    // Materializing the status Maybe and the bought check turns an empty or failed
                    // lookup into a notification whose getValue is null, instead of ending the
                    // zip. A missing status row therefore yields a null MagazineStatus or
                    // IssuePurchase rather than an error.
                    return Observable.zip(getMagazineStatusById(issue.getId())
                                    .toObservable()
                                    .materialize()
                                    .zipWith(repositoryHelper.isMagazineBought(issue.getId()).toObservable().materialize(), Pair::new)
                            , repositoryHelper.getStoreSubsFromDatabaseSingle().toObservable(), ((pair, magazineSubs) -> {
                                MagazineDetails magazineDetails = new MagazineDetails();
                                magazineDetails.setMagazineStatus((MagazineStatus) pair.first.getValue());
                                magazineDetails.setIssuePurchase((IssuePurchase) pair.second.getValue());
                                // Subscriptions count as present only when the store list is
                                // non-null and has at least one entry.
                                magazineDetails.setAreSubsPresent(magazineSubs != null && !magazineSubs.isEmpty());
                                return magazineDetails;
                            }));
                })
                .take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<MagazineDetails>() {
                    // take(1) above means at most one MagazineDetails arrives here, so each load
                    // redraws the screen once.
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(MagazineDetails magazineDetails) {
                        // The view is null after clearDetailsView, and then the result is dropped.
                        if (detailsView == null) return;
                        detailsView.cleanFragment();
                        setDetailInfo(magazineDetails);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any error in the chain still renders the screen, using no status, no
                        // purchase and no subscriptions.
                        setDetailInfo(null);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Turns one loaded MagazineDetails (or null) into view calls: arrows, delete button, action
     * buttons, colours, buy icon, progress bar and header info, in that order.
     */
    private void setDetailInfo(MagazineDetails magazineDetails) {
        MagazineStatus status = null;
        boolean isPurchasePresent;

        if (magazineDetails != null) {
            status = magazineDetails.getMagazineStatus();
            isPurchasePresent = magazineDetails.getIssuePurchase() != null;
        } else {
            isPurchasePresent = false;
        }
        setCurrentTitle(issue.getTitle());

        boolean isMagazinePreviewDownloading = MagazineStatUtils.isMagazinePreviewDownloading(status);
        boolean isMagazineFullDownloading = MagazineStatUtils.isMagazineFullDownloading(status);
        boolean isMagazineDownloadedFully = MagazineStatUtils.isMagazineDownloadedFully(status);
        boolean isMagazineInBoughtMode = MagazineStatUtils.isMagazineInBoughtMode(status);
        boolean isMagazinePreviewDownloaded = MagazineStatUtils.isMagazinePreviewDownloaded(status);
        // An own purchase record makes the issue bought. Without one, an unexpired customer
        // subscription counts as bought too.
        if (isPurchasePresent) isBought = isPurchasePresent;
        else isBought = isSubOn();
        // An issue without an in-app product is treated as free, so it gets a download button
        // instead of a buy button.
        isFree = issue.getIssueInApp() == null;

        setArrowsVisibility(positionInIssuesList);
        // Delete is offered when either the full file or the preview is on disk.
        detailsView.setDeleteButton(isMagazineDownloadedFully || isMagazinePreviewDownloaded);
        setDetailsButtons(issue.getPrice(), isMagazineDownloadedFully, isBought, isFree,
                issue.hasDemoVersion(), magazineDetails != null && magazineDetails.isAreSubsPresent());
        setDetailsButtonsModeColors(isMagazinePreviewDownloading, isMagazineFullDownloading, isMagazineInBoughtMode);
        detailsView.setBuyIconVisibility(isMagazineInBoughtMode);
        if (isMagazinePreviewDownloading || isMagazineFullDownloading) {
            detailsView.setProgressBarVisibility(true);
            // This branch runs only while one of the two downloads is in progress, and it seeds
            // the bar with the stored progress.
            detailsView.setProgressBarDownloadProgress(status.getDownloadProgress());
        } else {
            detailsView.setProgressBarVisibility(false);
        }

        // A null price shows the free string resource in place of a price.
        if (issue.getPrice() != null) {
            detailsView.setMagazineInfo(issue.getTitle(),
                    issue.getCovers().getFileName(),
                    issue.getPrice(),
                    (issue.getDescription() != null && !issue.getDescription().isEmpty()), issue.getDescription());
        } else {
            detailsView.setMagazineInfo(issue.getTitle(), issue.getCovers().getFileName(),
                    R.string.free, (issue.getDescription() != null &&
                            !issue.getDescription().isEmpty()), issue.getDescription());
        }
    }

    /**
     * A subscription counts only if a customer subscription exists and the time difference to its
     * expiration date is non-negative.
     */
    private boolean isSubOn() {
        return DataManager.currentSubs.currentCustomerSub != null &&
                DateUtils.getTimeDifference(DataManager.currentSubs.currentCustomerSub.getExpirationDate()) >= 0;
    }

    /**
     * Example with five issues: position 0 gives showArrows(true, false), position 4 gives (false,
     * true), and position 2 gives (true, true). A single-item list is checked first because its
     * only index is both first and last.
     */
    private void setArrowsVisibility(int positionInIssuesList) {
        if (DataManager.Feed.currentlyDisplayedListOfMagz.size() == 1) {
            detailsView.showArrows(false, false);
        } else {
            if (positionInIssuesList == 0)
                detailsView.showArrows(true, false);
            else if (positionInIssuesList == DataManager.Feed.currentlyDisplayedListOfMagz.size() - 1) {
                detailsView.showArrows(false, true);
            } else {
                detailsView.showArrows(true, true);
            }
        }
    }

    /**
     * A fully downloaded issue shows only Open. Otherwise it shows Download when bought or free,
     * or Buy with the price plus the subscription button when subscriptions exist, and Preview is
     * added whenever a demo exists. The old buttons are cleared first so repeated loads do not
     * stack them.
     */
    private void setDetailsButtons(String price, boolean isMagazineDownloadedFully,
                                   boolean isMagazineBought, Boolean isFree, Boolean hasDemo, boolean areSubsPresent) {
        detailsView.cleanButtons();
        if (isMagazineDownloadedFully) {
            detailsView.addOpenButton();
        } else {
            if (isMagazineBought) {
                detailsView.addDownloadButton();
            } else {
                if (isFree)
                    detailsView.addDownloadButton();
                else {
                    detailsView.addBuyButton(price);
                    if (areSubsPresent) detailsView.enableSubButton(areSubsPresent);
                }
            }
            if (hasDemo) detailsView.addPreviewButton();
        }
        detailsView.invalidateLayout();
    }

    /**
     * A preview download greys button index 1. A full download or a purchase in progress greys
     * index 0. In the idle case only the cover opacity is restored.
     */
    private void setDetailsButtonsModeColors(boolean isMagazinePreviewDownloading,
                                             boolean isMagazineFullDownloading,
                                             boolean isMagazineInBuyingMode) {
        if (isMagazinePreviewDownloading) {
            detailsView.setButtonInactiveColor(1);
            detailsView.setCoverAlpha(ALPHA_HALF);
        } else if (isMagazineFullDownloading || isMagazineInBuyingMode) {
            detailsView.setButtonInactiveColor(0);
            detailsView.setCoverAlpha(ALPHA_HALF);
        } else {
            detailsView.setCoverAlpha(ALPHA_ONE);
        }
    }

    void changeToNextMagazine() {
        // The last index has no next issue. With three issues at position 2 the call returns; at
        // position 1 it loads index 2 into this same fragment.
        if (positionInIssuesList == DataManager.Feed.currentlyDisplayedListOfMagz.size() - 1) return;
        //set attributes to the issue of the next magazine, then get a new issue and start fragment on nextissue position
        ShopIssue nextIssue = DataManager.Feed.currentlyDisplayedListOfMagz.get(positionInIssuesList + 1);
        changeFragment(positionInIssuesList + 1, nextIssue.getId());
    }

    void changeToPreviousMagazine() {
        // Mirrors the next move: position 0 has no previous issue.
        if (positionInIssuesList == 0) return;
        //same as for next magazine
        ShopIssue previousIssue = DataManager.Feed.currentlyDisplayedListOfMagz.get(positionInIssuesList - 1);
        changeFragment(positionInIssuesList - 1, previousIssue.getId());
    }

    /**
     * Moving reuses this fragment: it stores the new position and reloads everything for the new
     * id.
     */
    private void changeFragment(int position, String id) {
        loadDetailsInfoInitial(id, position);
    }

    /**
     * Preview and Download share one flow, told apart by isFullDownload. Open always opens the
     * full copy.
     */
    void chooseActionAfterClickingButton(DetailButtons detailButtonsType) {
        switch (detailButtonsType) {
            case PREVIEW:
                downloadButtonClicked(false, getId(), getCurrentTitle());
                break;
            case OPEN:
                onOpenButtonClick(true, getId());
                break;
            case BUY:
                onBuyButtonClick(getId());
                break;
            case DOWNLOAD:
                downloadButtonClicked(true, getId(), getCurrentTitle());
                break;
            default:
                break;
        }
    }

    /**
     * The stored status decides what a download tap does. An empty result means no row exists yet,
     * which is passed on as a null status.
     */
    private void downloadButtonClicked(boolean isFullDownload, String id, String magazineName) {
        getMagazineStatusById(id)
                .subscribe(new MaybeObserver<MagazineStatus>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onSuccess(MagazineStatus magazineStatus) {
                        onObtainingMagazineStatusForDownloadPurposes(magazineStatus, isFullDownload, id, magazineName);
                    }

                    @Override
                    public void onError(Throwable e) {
                        onRxJavaError(e, isFullDownload);
                    }

                    @Override
                    public void onComplete() {
                        onObtainingMagazineStatusForDownloadPurposes(null, isFullDownload, id, magazineName);
                    }
                });
    }

    /**
     * requestedStatus is the kind of file requested and otherStatus is the other kind, so only one
     * download per issue runs at a time. For example, asking for the full file while the preview
     * is downloading shows the preview wait message. Asking for the preview while the full file
     * downloads shows the generic wait message.
     */
    private void onObtainingMagazineStatusForDownloadPurposes(MagazineStatus status, boolean
            isFullDownload, String id, String magazineName) {
        int requestedStatus;
        int otherStatus;
        if (isFullDownload) {
            requestedStatus = MagazineStatUtils.getMagazineFullStatusDownload(status);
            otherStatus = MagazineStatUtils.getMagazinePreviewStatusDownload(status);
        } else {
            requestedStatus = MagazineStatUtils.getMagazinePreviewStatusDownload(status);
            otherStatus = MagazineStatUtils.getMagazineFullStatusDownload(status);
        }

        // 797: downloading, 0: not downloaded, 2: downloaded
        if (otherStatus == 797) {
            detailsView.showToast(isFullDownload ? R.string.please_wait_for_preview_download : R.string.please_wait_for_download);
        } else {
            switch (requestedStatus) {
                case 797:
                    detailsView.showToast(R.string.please_wait_for_download);
                    break;
                case 0:
                    proceedWithInfoDownload(isFullDownload, id, magazineName);
                    break;
                case 2:
                    onOpenButtonClick(isFullDownload, id);
                    break;
            }
        }
    }

    /**
     * Download information comes from the full or demo endpoint, and its result feeds the space
     * and permission checks before any file transfer starts.
     */
    private void proceedWithInfoDownload(boolean isFullDownload, String id, String magazineName) {
        Single<DownloadMagazine> downloadInfoSingle;
        if (isFullDownload)
            downloadInfoSingle = repositoryHelper.downloadInfoAboutFullMagazine(id);
        else
            downloadInfoSingle = repositoryHelper.downloadInfoAboutDemoMagazine(id);

        downloadInfoSingle.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<DownloadMagazine>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onSuccess(DownloadMagazine downloadMagazine) {
                        downloadInfoObtainedFromServers(downloadMagazine, isFullDownload, id, magazineName);
                    }

                    @Override
                    public void onError(Throwable e) {
                        onRxJavaError(e, isFullDownload);
                    }
                });
    }

    /**
     * An IOException means no connection and gets the enable-internet message; any other error
     * gets try-again. Afterwards button 0 (full) or 1 (preview) is enabled again so the user can
     * retry.
     */
    private void onRxJavaError(Throwable e, boolean isFullDownload) {
        int resId;

        if (e instanceof IOException) {
            resId = R.string.enable_internet;
        } else {
            resId = R.string.please_try_again;
        }
        detailsView.showToast(resId);
        detailsView.enableButton(isFullDownload ? 0 : 1);
    }

    private void onDownloadDifferentError(int message, int buttonIndex) {
        detailsView.showToast(message);
        detailsView.enableButton(buttonIndex);
    }

    /**
     * Free space is checked against the announced file size before permissions. From Android 6.0
     * (API 23) storage permissions are granted at runtime and must be checked; on older versions
     * they are granted at install, so the download starts directly.
     */
    public void downloadInfoObtainedFromServers(DownloadMagazine downloadMagazine,
                                                boolean isFullDownload, String id, String magazineName) {
        if (detailsView == null) return;
        if (FileUtils.isThereEnoughSpace(downloadMagazine.getFileSize())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkRunningPermissions(downloadMagazine, isFullDownload, id, magazineName);
            } else {
                downloadMagazine(isFullDownload, downloadMagazine.getUrl(), id, magazineName);
            }
        } else {
            onDownloadDifferentError(R.string.not_enough_space, isFullDownload ? 0 : 1);
        }
    }

    private void checkRunningPermissions(DownloadMagazine downloadMagazine, boolean isFullDownload,
                                         String id, String magazineName) {
        // The check uses the application context of the view's activity.
        if (PermissionUtils.checkDownloadPermissions(detailsView.getActivity().getApplicationContext())) {
            downloadMagazine(isFullDownload, downloadMagazine.getUrl(), id, magazineName);
        } else {
            // Only the first attempt since the last onStop subscribes to the permission results.
            // Later attempts only show the prompt again.
            if (askedForPermissions) {
                PermissionUtils.askForPermissions(detailsView.getActivity(), (Fragment) detailsView);
            } else {
                askForRunningPermissions(isFullDownload, downloadMagazine.getUrl(), id, magazineName);
            }
        }
    }

    /**
     * Links the fragment's permission results to this download request. The prompt is shown from
     * onSubscribe, so the listener is attached before any result can arrive.
     */
    private void askForRunningPermissions(boolean isFullDownload, String downloadUrl, String id, String
            magazineName) {

        detailsView.getPermissionPublishSubject()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(permissionResponse -> {
                    // Index 0 is read as the read permission and index 1 as the write permission,
                    // and both must be granted. A shorter array throws inside map and ends in
                    // onError with the try-again message.
                    int[] grantResults = permissionResponse.getPermissions();
                    boolean readGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean writeGranted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    return readGranted && writeGranted;
                }).subscribe(new Observer<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {
                compositeDisposable.add(d);
                askedForPermissions = true;
                PermissionUtils.askForPermissions(detailsView.getActivity(), (Fragment) detailsView);
            }

            @Override
            public void onNext(Boolean permissionsGranted) {
                if (permissionsGranted) {
                    downloadMagazine(isFullDownload, downloadUrl, id, magazineName);
                } else {
                    // A denied permission shows the permissions message and re-enables the tapped
                    // button.
                    onDownloadDifferentError(R.string.please_permissions, isFullDownload ? 0 : 1);
                }
            }

            @Override
            public void onError(Throwable e) {
                onRxJavaError(e, isFullDownload);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Starts the file transfer, then records it as downloading (797) with its download id, file
     * name, title and folder. Only after that write completes does it refresh all statuses and
     * update the UI.
     */
    private void downloadMagazine(boolean isFullDownload, String downloadUrl, String magazineId,
                                  String magazineName) {
        int updateInfoMessageRes = isFullDownload ? R.string.downloading_full :
                R.string.downloading_preview;
        // The resource string is a format pattern that receives the issue title, for example a
        // "downloading" message naming the magazine.
        String updateInfoMessage = String.format(detailsView.getStringFromResource(updateInfoMessageRes),
                magazineName);

        String filename;
        if (isFullDownload) {
            filename = magazineId + DOWNLOAD_FULL_EXTENSION;
        } else {
            filename = magazineId + DOWNLOAD_PREVIEW_EXTENSION;
        }
        long downloadId = new DownloadService().downloadFile(downloadUrl,
                detailsView.getPresenterContext(), updateInfoMessage, filename);
        repositoryHelper.updateDownloadMagazineStatus(magazineId,
                797, isFullDownload, downloadId,
                filename, magazineName, FileUtils.getParentFolder(detailsView.getPresenterContext()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onComplete() {
                        repositoryHelper.getCurrentStatuses()
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new SingleObserver<List<MagazineStatus>>() {
                                    @Override
                                    public void onSubscribe(Disposable d) {
                                        compositeDisposable.add(d);
                                    }

                                    @Override
                                    public void onSuccess(List<MagazineStatus> list) {
                                        // The user may have moved to another issue while this ran,
                                        // so the greyed look only applies if the downloaded id is
                                        // still the one shown. Progress tracking and the adapter
                                        // statuses are updated in either case.
                                        if (magazineId.equals(getId())) {
                                            makeUiChanges(isFullDownload, true);
                                        }
                                        detailsView.observeDownloadProgress(downloadId, magazineId);
                                        detailsView.changeStatuses(positionInIssuesList, list);
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                    }
                                });
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });
    }

    /**
     * Puts the screen into a busy look. It shows either the progress bar (download) or the buy
     * icon (purchase), halves the cover, and greys button 0 for full or 1 for preview.
     */
    private void makeUiChanges(boolean isFullDownload, boolean isProgressBarVisible) {
        if (isProgressBarVisible) detailsView.setProgressBarVisibility(true);
        else detailsView.setBuyIconVisibility(true);
        detailsView.setCoverAlpha(ALPHA_HALF);
        detailsView.setButtonInactiveColor(isFullDownload ? 0 : 1);
    }

    /**
     * Opens the stored file for an issue. A status row whose file is gone from disk is deleted,
     * and the issue then asks to be downloaded again. An empty lookup ends in the generic
     * try-again message.
     */
    private void onOpenButtonClick(boolean isFullModeOpen, String id) {
        getMagazineStatusById(id)
                .subscribe(new MaybeObserver<MagazineStatus>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onSuccess(MagazineStatus magazineStatus) {
                        File file = new File(magazineStatus.getPathFile());
                        // The button is re-enabled before branching, so it is usable again
                        // whichever path follows.
                        detailsView.enableButton(isFullModeOpen ? 0 : 1);
                        if (file.exists()) {
                            performOnExistingFile(magazineStatus, id, isFullModeOpen);
                        } else {
                            deleteFileLeftOver(id, R.string.please_download_it_again, isFullModeOpen);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        onRxJavaError(e, true);
                    }

                    @Override
                    public void onComplete() {
                        onRxJavaError(new Throwable("room error"), true);
                    }
                });
    }

    private void performOnExistingFile(MagazineStatus magazineStatus, String id, boolean isFullModeOpen) {
        // A full copy left on disk with no subscription, no purchase and no free status is removed
        // instead of opened. Previews always open.
        if (isFullModeOpen && isItLeftoverAfterSub()) {
            deleteFileLeftOver(id, R.string.leftover, isFullModeOpen);
        } else {
            detailsView.openPdfActivity(magazineStatus.getPathFile(), magazineStatus.getId());
        }
    }

    /**
     * Asks for confirmation only when something is downloaded and nothing is downloading. A
     * running download gets the wait message, and any other state does nothing.
     */
    public void onDeleteButtonClick() {
        getMagazineStatusById(getId())
                .subscribe(new MaybeObserver<MagazineStatus>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onSuccess(MagazineStatus magazineStatus) {
                        if (!MagazineStatUtils.isFileDownloading(magazineStatus)) {
                            if (MagazineStatUtils.isMagazineDownloaded(magazineStatus)) {
                                // The last argument tells the dialog whether the full copy, rather
                                // than only the preview, is on disk.
                                detailsView.showDeleteAlert(getId(),
                                        getCurrentTitle(), MagazineStatUtils.isMagazineDownloadedFully(magazineStatus));
                            }
                        } else {
                            detailsView.showToast(R.string.please_wait_for_download);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        onRxJavaError(new Throwable("room error"), true);
                    }

                    @Override
                    public void onComplete() {
                        onRxJavaError(new Throwable("room error"), true);
                    }
                });
    }

    /**
     * Removes the issue's status row, then refreshes statuses and shows the given message. A
     * failure goes through the shared error handler for the matching button.
     */
    private void deleteFileLeftOver(String id, int intRes, boolean isFullModeOpen) {
        repositoryHelper.deleteFileFromDatabase(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onComplete() {
                        changeStatusesAfterDeletingFile(intRes, id);
                    }

                    @Override
                    public void onError(Throwable e) {
                        onRxJavaError(e, isFullModeOpen);
                    }
                });
    }

    private void changeStatusesAfterDeletingFile(int intRes, String id) {
        repositoryHelper.getCurrentStatuses()  //i get the statuses list
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<List<MagazineStatus>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onSuccess(List<MagazineStatus> list) {  //statuses list returned here
                        detailsView.showToast(intRes);
                        detailsView.changeStatuses(positionInIssuesList, list);
                        //and here i update UI and viewPager adapter statuses
                        changeFragment(positionInIssuesList, id);  //and change the fragment
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });
    }

    /**
     * With no customer subscription, an issue that is neither bought nor free may not be opened in
     * full.
     */
    private boolean isItLeftoverAfterSub() {
        return DataManager.currentSubs.currentCustomerSub == null && !isBought && !isFree;
    }

    /**
     * A running preview download blocks buying. Otherwise the screen enters the buying look before
     * the product id is looked up, and a missing status row continues with a null status.
     */
    public void onBuyButtonClick(String id) {
        getMagazineStatusById(id).subscribe(new MaybeObserver<MagazineStatus>() {
            @Override
            public void onSubscribe(Disposable d) {
                compositeDisposable.add(d);
            }

            @Override
            public void onSuccess(MagazineStatus magazineStatus) {
                if (MagazineStatUtils.getMagazinePreviewStatusDownload(magazineStatus) == 797) {
                    detailsView.showToast(R.string.please_wait_for_preview_download);
                } else {
                    makeUiChanges(true, false);
                    prepareProductForPurhcase(magazineStatus, id);
                }
            }

            @Override
            public void onComplete() {
                makeUiChanges(true, false);
                prepareProductForPurhcase(null, id);
            }

            @Override
            public void onError(Throwable e) {

            }
        });
    }

    /**
     * Looks up the store product id for the shown issue and passes it on to buyProduct.
     */
    private void prepareProductForPurhcase(MagazineStatus magazineStatus, String id) {
        repositoryHelper.getIssueProductId(getId()).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onSuccess(String productId) {
                        buyProduct(productId, magazineStatus, id);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });
    }

    /**
     * The buying state is stored first, and the store purchase for productId starts only after
     * that write completes.
     */
    private void buyProduct(String productId, MagazineStatus magazineStatus, String id) {
        repositoryHelper.updateBuyMagazineStatus(productId, magazineStatus, id).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onComplete() {
                        detailsView.buyIssue(productId);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });
    }

    /**
     * Shared status lookup: it runs on io and delivers on the main thread, so every caller's
     * callbacks can touch the view directly. It completes empty when no row exists for the id.
     */
    private Maybe<MagazineStatus> getMagazineStatusById(String id) {
        return repositoryHelper.getMagazineStatusById(id).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public void clearDetailsView() {
        // Afterwards only the callbacks that check for null skip their view calls.
        detailsView = null;
    }

    public void onStop() {
        // clear() cancels pending requests but leaves the container usable, so the presenter can
        // subscribe again after onStop. The permission listener goes with them, so the next
        // download attempt subscribes it again.
        compositeDisposable.clear();
        // Resetting the flag makes the next permission prompt subscribe a fresh listener, because
        // clear() has just disposed the old one.
        askedForPermissions = false;
    }

    public boolean isWhiteLabel() {
        return AppUtils.isWhiteLabel();
    }

    public String getAppStoreLink() {
        return AppUtils.getAppStoreLink();
    }

}
