/*
 * Drives the main issue feed screen. On creation it restores saved filter and sorting, then either
 * runs the first-launch path (clear old data, register the user) or loads the store, and from the
 * store it loads issues page by page from the internet or from the database after the activity was
 * killed. Once issues are stored it connects to the billing service, saves product prices,
 * restores or loads the user's purchases, activates any promocode from the launch intent and
 * resumes tracking of running downloads. Asynchronous steps do their work on the io scheduler,
 * report on the main thread and add their subscriptions to one CompositeDisposable that onStop
 * clears, so onRestart has to pick the work up again. The displayed issue list is a static field
 * in DataManager.Feed, and item positions sent to the view are looked up in it by
 * getMagazinesPosition.
 */
package com.welnebex.digitalpublishingguide.mainfeed;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.Receipt;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.welnebex.digitalpublishingguide.R;
import com.welnebex.digitalpublishingguide.base.basics.BaseView;
import com.welnebex.digitalpublishingguide.download.DownloadingObject;
import com.welnebex.digitalpublishingguide.helpers.DataManager;
import com.welnebex.digitalpublishingguide.helpers.OldVersionMigrator;
import com.welnebex.digitalpublishingguide.helpers.downloadprogress.DownloadProgressObserver;
import com.welnebex.digitalpublishingguide.helpers.payments.PaymentsHelper;
import com.welnebex.digitalpublishingguide.helpers.payments.PaymentsListener;
import com.welnebex.digitalpublishingguide.helpers.payments.google.PlayPurchaseAcknowledger;
import com.welnebex.digitalpublishingguide.helpers.payments.google.ReactivePlayBilling;
import com.welnebex.digitalpublishingguide.helpers.payments.google.model.GoogleQueriedItems;
import com.welnebex.digitalpublishingguide.helpers.payments.google.model.RestoreItems;
import com.welnebex.digitalpublishingguide.helpers.registration.UserRegistrationHelper;
import com.welnebex.digitalpublishingguide.helpers.registration.UserRegistrationListener;
import com.welnebex.digitalpublishingguide.helpers.repository.RepositoryInterface;
import com.welnebex.digitalpublishingguide.model.addons.MagazineStatus;
import com.welnebex.digitalpublishingguide.model.enums.FilterOptions;
import com.welnebex.digitalpublishingguide.model.enums.PanelTypes;
import com.welnebex.digitalpublishingguide.model.enums.SortingOptions;
import com.welnebex.digitalpublishingguide.model.issues.shopissues.ShopIssue;
import com.welnebex.digitalpublishingguide.model.issues.shopissues.ShopIssuesInfo;
import com.welnebex.digitalpublishingguide.model.promocode.DownloadedPromocode;
import com.welnebex.digitalpublishingguide.model.purchases.IssuePurchase;
import com.welnebex.digitalpublishingguide.model.purchases.SubscriptionPurchase;
import com.welnebex.digitalpublishingguide.model.purchases.UserPurchases;
import com.welnebex.digitalpublishingguide.model.shop.StoreInfo;
import com.welnebex.digitalpublishingguide.model.subs.StoreSubscription;
import com.welnebex.digitalpublishingguide.utils.AppUtils;
import com.welnebex.digitalpublishingguide.utils.DateUtils;
import com.welnebex.digitalpublishingguide.utils.InternetUtils;
import com.welnebex.digitalpublishingguide.utils.NotificationChannelUtils;
import com.welnebex.digitalpublishingguide.utils.UrlUtils;
import com.welnebex.digitalpublishingguide.utils.Utils;

import io.reactivex.CompletableObserver;
import io.reactivex.MaybeObserver;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainPresenter implements UserRegistrationListener, PaymentsListener {

    /**
     * Saved-state keys read back in restoreData; the list key holds a boolean that decides whether
     * the next create reads the store and issues from the database instead of the internet.
     */
    public static final String LIST_BUNDLE = "listCurrent";
    public static final String FILTER_INT_BUNDLE = "filterInt";
    public static final String SORTING_INT_BUNDLE = "sortingInt";

    /**
     * Product id of the issue whose purchase is under way; set by buyIssue, read by the failure
     * and status paths, and set back to null by every completed status write in
     * updateMagazinBuyStatus.
     */
    private String issueToBuyProductId;
    /**
     * Set from saved state; when true the store and issues come from the database and paging from
     * the internet is skipped.
     */
    private boolean shallRestoreMagazineList = false;
    /**
     * Promocode from the launch intent, kept until purchases are loaded and then activated; null
     * or empty means none is pending.
     */
    private String promocode;
    private FilterOptions currentFilter = FilterOptions.ALL;
    private SortingOptions currentSorting = SortingOptions.DEFAULT;

    private MainView mainView;
    private RepositoryInterface repositoryHelper;
    private UserRegistrationHelper userRegistrationHelper;
    private PaymentsHelper paymentsHelper;
    private DownloadProgressObserver downloadProgressObserver;
    private PlayPurchaseAcknowledger playPurchaseAcknowledger;
    /**
     * Holds every subscription started here; onStop clears it, which cancels them all while
     * keeping the container usable for work started after onRestart.
     */
    private CompositeDisposable compositeDisposableOnStop;
    // true from the first page of issues until all pages are saved
    private boolean pagingIssues;

    /**
     * The view passed in must be a MainView, because it is cast without a check. The view is
     * stored before the helpers are built since the registration helper and the download manager
     * lookup both use its context. The same billing object is given to the payments helper and to
     * the acknowledger.
     */
    public MainPresenter(BaseView mainView, RepositoryInterface repositoryHelper, ReactivePlayBilling deviceSpecificReactivePlayBilling) {

        this.mainView = (MainView) mainView;
        this.repositoryHelper = repositoryHelper;

        userRegistrationHelper = new UserRegistrationHelper(repositoryHelper, this, this.mainView.getPresenterContext());
        paymentsHelper = new PaymentsHelper(this, deviceSpecificReactivePlayBilling);
        playPurchaseAcknowledger = new PlayPurchaseAcknowledger(deviceSpecificReactivePlayBilling);

        DownloadManager downloadManager = (DownloadManager) this.mainView.getPresenterContext().getSystemService(Context.DOWNLOAD_SERVICE);
        downloadProgressObserver = new DownloadProgressObserver(downloadManager, repositoryHelper);
        compositeDisposableOnStop = new CompositeDisposable();
    }

    public FilterOptions getCurrentFilter() {
        return currentFilter;
    }

    public SortingOptions getCurrentSorting() {
        return currentSorting;
    }

    // 0 ACTIVITY CREATE ////////////////////////////////////////////////////////////////////////////

    public void onActivityCreate(Bundle savedInstanceState, Intent intent) {
        // The shared list is emptied first because issue paging appends to it and uses its size as
        // the next offset; a list left from an earlier screen would otherwise be counted as
        // already loaded.
        DataManager.Feed.currentlyDisplayedListOfMagz.clear();
        setPromocodeIfPresent(intent);
        // restoreData must run before checkLaunchRequirements, which reads the list flag it sets.
        restoreData(savedInstanceState);
        checkAndCreateNotificationChannels();
        checkLaunchRequirements();
    }

    private void setPromocodeIfPresent(Intent intent) {
        if (intent != null && intent.getStringExtra("promocode") != null) {
            // Only the first slash is removed, wherever it stands: "/SPRING" becomes "SPRING" and
            // "AB/C/D" becomes "ABC/D".
            promocode = intent.getStringExtra("promocode").replaceFirst("/", "");
        }
    }

    public boolean showPresspadLogo() {
        // The logo is shown only when the build is not a white-label app.
        return !AppUtils.isWhiteLabel();
    }

    // 1 RESTORE DATA
    private void restoreData(Bundle savedInstanceState) {
        // Customer and device ids are copied into static DataManager fields on every create,
        // whether or not there is saved state.
        DataManager.customerId = repositoryHelper.getCustomerId();
        DataManager.deviceId = repositoryHelper.getDeviceId();

        if (savedInstanceState != null) {

            // Bundle.getInt returns 0 for a missing key, so 0 is read as nothing saved and the
            // defaults ALL and DEFAULT stay; a saved value of 0 cannot be told apart from a
            // missing one.
            if (savedInstanceState.getInt(FILTER_INT_BUNDLE) != 0) {
                currentFilter = FilterOptions.getFilterOption(savedInstanceState.getInt(FILTER_INT_BUNDLE));
            }
            if (savedInstanceState.getInt(SORTING_INT_BUNDLE) != 0) {
                currentSorting = SortingOptions.getSortOptions(savedInstanceState.getInt(SORTING_INT_BUNDLE));
            }
            // A missing key reads as false, which gives a full load from the internet.
            shallRestoreMagazineList = savedInstanceState.getBoolean(LIST_BUNDLE);
        }
    }

    private void checkAndCreateNotificationChannels() {
        NotificationChannelUtils.createNotificationChannel(
                mainView.getNotificationManager(),
                mainView.getStringFromResource(R.string.standard_notif),
                mainView.getStringFromResource(R.string.standard_notif_descr)
        );
    }

    // CHECKING TOKEN AND CALLING FETCH /////////////////////////////////////////////////////////////

    //1. check new user - delete old data / complete old registration or register new
    public void checkLaunchRequirements() {
        //new user - delete old data / then register new user
        if (isItNewUser() && isInternetTurnedOn()) { // 1 - 1
            // A new user with a network clears the previous version's data first; registration
            // starts only once that clearing completes.
            clearOldVersionData();

        } else if (isItNewUser() && !isInternetTurnedOn()) { //1 - 2
            // A new user without a network gets an alert and nothing else is loaded; onRestart
            // calls this method again while the user is still new.
            mainView.showAlert(R.string.first_launch_no_internet, R.string.first_use, true);

        } else { //old user

                // An existing user loads the store: from the database when the saved state asked
                // for a restore, otherwise from the internet, which also saves it.
                loadStore(shallRestoreMagazineList ? repositoryHelper.getStoreFromDatabaseSingle() : getStoreInternetSingle());
        }
    }

    private void clearOldVersionData() {
        // Clearing runs on the io scheduler and its result arrives on the main thread; a failure
        // stops the launch at the failure alert without any registration.
        new OldVersionMigrator(mainView.getPresenterContext(), repositoryHelper)
                .clearOldData()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposableOnStop.add(d);
                    }

                    @Override
                    public void onComplete() {
                        //registration if new user - 0
                        // A fresh helper for each run: onStop clears the context of the last one,
                        // and it reports to its listener only once.
                        userRegistrationHelper = new UserRegistrationHelper(repositoryHelper, MainPresenter.this, mainView.getPresenterContext());
                        userRegistrationHelper.checkUserRegistration();
                    }

                    @Override
                    public void onError(Throwable e) {
                        failureHappened("cleaning old version");
                    }
                });
    }

    @Override
    public void onUserRegistrationFailure(String cause) {
        // A registration failure shows the same refresh-or-support alert as the other failures,
        // with the cause filling in the details.
        failureHappened(cause);
    }

    @Override
    public void onPushTokenFailure(String error) {
        // A push token failure is not fatal: the customer is registered, so the store loads and
        // later launches do not clear old data and register again.
        Log.e("a problem with: ", error);
        repositoryHelper.completeRegistrationOnSuccess();
        loadStore(getStoreInternetSingle());
    }

    @Override
    public void onUserRegistrationSuccess() {
        //new user registration - 0
        repositoryHelper.completeRegistrationOnSuccess();
        // As in the push token failure path, the store comes from the internet, since a user who
        // was just registered has none saved.
        loadStore(getStoreInternetSingle());
    }

    public void failureHappened(String details) {
        // failure_message is used as a format string and details fills its placeholder, for
        // example "obtaining store info".
        String message = String.format(mainView.getStringFromResource(R.string.failure_message), details);
        mainView.showAlertWithRefreshOrSupportButton(
                message,
                R.string.failure_title,
                false);
    }

    //2. RETRIEVE STORE INFO
    private Single<StoreInfo> getStoreInternetSingle() {
        // saveStore is called with each store fetched, before the value reaches the subscriber, so
        // later database reads such as the one in connectWithBillingServersAndFetch can find it.
        return repositoryHelper.getStoreFromInternet().doOnSuccess(store ->
                repositoryHelper.saveStore(store));
    }

    /**
     * Both load sources share this handling: a store that is inactive or not enabled for Android
     * shows the no-magazine alert and the launch stops there; otherwise social links and the
     * drawer panel are set before the issues load.
     */
    private void loadStore(Single<StoreInfo> loadTask) {
        loadTask
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<StoreInfo>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposableOnStop.add(d);
                    }

                    @Override
                    public void onSuccess(StoreInfo store) {
                        if (store.isActive() && store.isAndroidEnabled()) {
                            setSocialMedia(store);
                            setPanel(store);
                            // A restore reads issues and the other components from the database; a
                            // fresh load pages the issues from the internet.
                            if (shallRestoreMagazineList) {
                                restoreMagazineComponents();
                            } else {
                                loadIssues();
                            }
                        } else {
                            mainView.showNoAvailableMagazineAlert();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        failureHappened("obtaining store info");
                    }
                });
    }

    /**
     * Each link is offered only when its field is non-null, and the view receives two intents for
     * it, one with an app scheme and one with a web address.
     */
    private void setSocialMedia(StoreInfo currentStore) {
        if (currentStore.getFacebookID() != null) {
            mainView.setFacebookInfo(getFacebookAppIntent(currentStore), getFacebookIntent(currentStore));
        }

        if (currentStore.getTwitterID() != null) {
            mainView.setTwitterInfo(getTwitterAppIntent(currentStore), getTwitterIntent(currentStore));
        }

        if (currentStore.getInstagramName() != null) {
            mainView.setInstagramInfo(getInstagramAppIntent(currentStore), getInstagramIntent(currentStore));
        }

        if (currentStore.getWebsiteUrl() != null) {
            mainView.setWebsiteInfo(getWebsiteIntent(currentStore));
        }
    }

    // 3.1 RESTORE MAGAZINES AND OTHER OBJECTS IF ACTIVITY WAS KILLED
    private void restoreMagazineComponents() {
        // Issues are read with the filter and sorting restored from saved state, so the list
        // matches the one shown before the activity was killed.
        repositoryHelper.getFilteredAndSortedData(currentFilter, currentSorting)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<List<ShopIssue>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposableOnStop.add(d);
                    }

                    @Override
                    public void onSuccess(List<ShopIssue> issues) {
                        // The shared list is replaced first so that position lookups made by the
                        // later steps resolve against these issues. The later steps start one
                        // after another but finish in any order; billing is connected with
                        // isRestoring true.
                        changeCurrentlyDisplayedList(issues);
                        restoreSubs();
                        loadMagazineStatuses(issues, true);
                        loadUserPurchasesFromDatabase();
                        restoreDownloads();
                        connectWithBillingServersAndFetch(true);
                    }

                    @Override
                    public void onError(Throwable e) {
                        failureHappened("obtaining store components from database");
                    }
                });
    }

    // 3.2 LOADING COMPONENTS

    private void loadIssues() {
        // Paging always starts at offset 0; the shared list was emptied in onActivityCreate.
        pagingIssues = true;
        loadIssues(0);
    }

    /**
     * Fetches one page starting at offset, appends it to the shared list and asks for the next
     * page at the list's new size. Paging ends when the list holds as many issues as the reported
     * total or a page comes back empty. For example, with a total of 45 and pages of 20, requests
     * go to offsets 0, 20 and 40, and after the third page the size is 45, so all issues are saved
     * together.
     */
    private void loadIssues(int offset) {

        repositoryHelper.getStoreIssuesFromInternet(offset)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<ShopIssuesInfo>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposableOnStop.add(d);
                    }

                    @Override
                    public void onSuccess(ShopIssuesInfo shopIssuesInfo) {
                        DataManager.Feed.currentlyDisplayedListOfMagz.addAll(shopIssuesInfo.getIssues());

                        // The empty-page test ends paging when the total is never reached; with an
                        // empty page the size would not grow and the same offset would be
                        // requested again.
                        if (DataManager.Feed.currentlyDisplayedListOfMagz.size() == shopIssuesInfo.getTotal() ||
                                shopIssuesInfo.getIssues().size() == 0) {
                            // The whole accumulated list is saved in one call, together with the
                            // page info.
                            repositoryHelper.saveStoreIssues(shopIssuesInfo, DataManager.Feed.currentlyDisplayedListOfMagz)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new CompletableObserver() {
                                        @Override
                                        public void onSubscribe(Disposable d) {
                                            compositeDisposableOnStop.add(d);
                                        }

                                        @Override
                                        public void onComplete() {
                                            // Paging counts as finished only after the save;
                                            // statuses and billing follow, and the billing path
                                            // later reads the saved issues back from the database
                                            // with prices.
                                            pagingIssues = false;
                                            loadMagazineStatuses(DataManager.Feed.currentlyDisplayedListOfMagz, true);
                                            // isRestoring is false here, unlike in the restore
                                            // path.
                                            connectWithBillingServersAndFetch(false);
                                            restoreDownloads();
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            failureHappened("saving all magazines from internet");
                                        }
                                    });
                        } else {
                            loadIssues(DataManager.Feed.currentlyDisplayedListOfMagz.size());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        failureHappened("obtaining magazines from internet");
                    }
                });

    }

    /**
     * Shows the subscription button from the stored subscriptions when there is at least one;
     * errors are ignored.
     */
    private void restoreSubs() {
        repositoryHelper.getStoreSubsFromDatabaseSingle().
                observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new SingleObserver<List<StoreSubscription>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposableOnStop.add(d);
                    }

                    @Override
                    public void onSuccess(List<StoreSubscription> storeSubscriptions) {
                        if (storeSubscriptions != null && storeSubscriptions.size() > 0) {
                            mainView.showSubscriptionButton(storeSubscriptions);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });
    }

    /**
     * Statuses are always read fresh from the repository, while listOfIssues is the caller's list.
     * With initData the view gets both issues and statuses for a first fill; without it only the
     * issues are handed over, as after the price refresh. Filtering is enabled only once either
     * call has been made.
     */
    public void loadMagazineStatuses(List<ShopIssue> listOfIssues, boolean initData) {
        repositoryHelper.getCurrentStatuses()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new SingleObserver<List<MagazineStatus>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposableOnStop.add(d);
                    }

                    @Override
                    public void onSuccess(List<MagazineStatus> statuses) {
                        if (initData) {
                            mainView.setInitMagazinesData(listOfIssues, statuses);
                        } else {
                            mainView.setMagazines(listOfIssues);
                        }
                        mainView.enableFiltering();
                    }

                    @Override
                    public void onError(Throwable e) {
                        failureHappened("obtaining magazines' statuses");
                    }
                });
    }

    /**
     * The reference is replaced rather than copied into, so the shared list is the caller's own
     * list object. A raw List is accepted; callers pass ShopIssue lists, which
     * getMagazinesPosition relies on.
     */
    public void changeCurrentlyDisplayedList(List objectList) {

        DataManager.Feed.currentlyDisplayedListOfMagz = objectList;
    }

    /**
     * Chooses one drawer panel from the store's panel type. A static panel shows the store text. A
     * Facebook panel needs both id and name; without them it falls through to Twitter, which also
     * needs both, and failing that the empty panel is set. HTML and EMPTY give the empty panel, as
     * does a null type. Any other type returns without setting a panel.
     */
    private void setPanel(StoreInfo store) {
        // PANEL
        if (store.getPanelType() != null) {
            switch (store.getPanelType()) {
                case STATIC: {
                    mainView.setStaticDrawersPanel(store.getPanelStaticText());
                    return;
                }
                case FACEBOOK:
                    if (!TextUtils.isEmpty(store.getFacebookID()) && !TextUtils.isEmpty(store.getFacebookName())) {
                        mainView.setSocialMediaPanel(PanelTypes.FACEBOOK, store.getFacebookID(), store.getFacebookName());
                        return;
                    }
                    // no Facebook data - falls through to the Twitter panel
                case TWITTER:
                    if (!TextUtils.isEmpty(store.getTwitterName()) && !TextUtils.isEmpty(store.getTwitterID())) {
                        mainView.setSocialMediaPanel(PanelTypes.TWITTER, store.getTwitterID(), store.getTwitterName());
                        return;
                    }
                    break;
                case HTML:
                case EMPTY:
                    break;
                default:
                    return;
            }
            mainView.setEmptyPanel();
        } else {
            mainView.setEmptyPanel();
        }
    }

    /**
     * Reads the saved store rather than the network, so the store must have been saved earlier in
     * the launch. With payments off no purchase flow follows, so rotation is allowed right here;
     * with payments on, rotation is allowed later by the billing callbacks.
     */
    private void connectWithBillingServersAndFetch(boolean isRestoring) {

        repositoryHelper.getStoreFromDatabaseSingle().
                subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<StoreInfo>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposableOnStop.add(d);
                    }

                    @Override
                    public void onSuccess(StoreInfo storeInfo) {
                        if (storeInfo.isArePaymentsEnabled()) {
                            paymentsHelper.connectToBillingService(true, isRestoring);
                        } else {
                            allowRotation();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        failureHappened("obtaining store and connecting to billing service");
                    }
                });
    }

    // 2 PAYMENT TASKS

    // 2.1 STORE IDS

    @Override
    public void onPaymentFailure(String reason) {
        allowRotation();
        // An issue purchase that could not start (no SKU details) gives its buy status back.
        if (issueToBuyProductId != null) {
            updateMagazinBuyStatus(0);
        }
        // The reason fills the same failure_message format string, but it is shown as a toast
        // rather than an alert.
        String message = String.format(mainView.getStringFromResource(R.string.failure_message), reason);
        mainView.showToast(message);

    }

    @Override
    public Single<List<String>> getListOfStoreIssuesIds() {
        return repositoryHelper.getListOfStoreIssuesIds();
    }

    @Override
    public Single<List<String>> getListOfStoreSubsIds() {
        return repositoryHelper.getListOfStoreSubsIds();
    }

    @Override
    public void registerAmazonPaymentsListener(PurchasingListener purchasingListener) {
        // Registration with the Amazon purchasing library is handed to the view.
        mainView.registerAmazonPaymentsListener(purchasingListener);
    }

    //2.2 PRICES QUERYING

    //amazon
    @Override
    public void onRestoringProductPrices(boolean wasSuccessful, ProductDataResponse productDataResponse, boolean isRotated) {
        // The Amazon product response is saved first, so that the common loader below reads prices
        // from the database.
        repositoryHelper.saveListOfStoreProductsFromAmazon(productDataResponse)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposableOnStop.add(d);
                    }

                    @Override
                    public void onComplete() {
                        loadStoreIssuesAndSubsWithPrices(wasSuccessful, isRotated);
                    }

                    @Override
                    public void onError(Throwable e) {
                        failureHappened(e.getMessage());
                    }
                });
    }

    //google
    @Override
    public void getStoreSubscriptions(List<List<String>> skus, boolean isRotated) {

        // After a rotation the saved subscriptions are reused; otherwise they are fetched from the
        // internet. Either way they are saved again on the io thread before their ids are
        // collected.
        Single<List<StoreSubscription>> storeSubSingle = isRotated ? repositoryHelper.getStoreSubsFromDatabaseSingle() : repositoryHelper.getSubscriptionsFromInternet();

        storeSubSingle
                .subscribeOn(Schedulers.io())
                .doOnSuccess(subscriptions -> repositoryHelper.saveStoreSubs(subscriptions))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<List<StoreSubscription>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposableOnStop.add(d);
                    }

                    @Override
                    public void onSuccess(List<StoreSubscription> subscriptions) {
                        // The in-app ids come from skus.get(0) and the subscription ids from these
                        // records; skus must hold at least one list, and only its first list is
                        // used.
                        List<String> ids = new ArrayList<>();
                        for (StoreSubscription storeSubscription : subscriptions) {
                            ids.add(storeSubscription.getProductId());
                        }
                        paymentsHelper.getPrices(skus.get(0), ids, isRotated);//get inapp prices
                    }

                    @Override
                    public void onError(Throwable e) {
                        failureHappened(e.getMessage());
                    }
                });
    }

    @Override
    public void saveListOfStoreIssuesPrices(GoogleQueriedItems queriedItems) {
        repositoryHelper.saveListOfStoreIssuesPrices(queriedItems);
    }

    @Override
    public void saveListOfStoreSubsPrices(GoogleQueriedItems queriedItems) {
        repositoryHelper.saveListOfStoreSubsPrices(queriedItems);
    }

    @Override
    public void onRestoringProductPrices(boolean wasSuccessful, boolean isRotated) {
        // Unlike the Amazon variant, nothing is saved here; the prices are read straight from the
        // database.
        loadStoreIssuesAndSubsWithPrices(wasSuccessful, isRotated);
    }

    //common
    private void loadStoreIssuesAndSubsWithPrices(boolean wasSuccessful, boolean isRotated) {
        // The two database reads are zipped into a two-item list, subscriptions at index 0 and
        // issues at index 1; the casts in onSuccess rely on that order.
        Single.zip(repositoryHelper.getStoreSubsFromDatabaseSingle(), repositoryHelper.getStoreIssuesFromDatabaseSingle(), (storeSubs, storeIssues) -> {
            List<Object> list = new ArrayList<>();
            list.add(storeSubs);
            list.add(storeIssues);
            return list;
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new SingleObserver<List<Object>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposableOnStop.add(d);
                    }

                    @Override
                    public void onSuccess(List<Object> objectList) {
                        List<StoreSubscription> storeSubs = ((List<StoreSubscription>) objectList.get(0));
                        if (storeSubs != null && storeSubs.size() > 0) {
                            mainView.showSubscriptionButton(storeSubs);
                        }
                        // After a rotation the displayed list is left as it is; otherwise it
                        // becomes the full issue list read with prices.
                        if (!isRotated) {
                            changeCurrentlyDisplayedList(((List<ShopIssue>) objectList.get(1)));
                        }
                        loadMagazineStatuses(DataManager.Feed.currentlyDisplayedListOfMagz, false);
                        mainView.updateDetailsFragment(null);

                        //in 1st launch - failed - there are no data saved
                        if (!wasSuccessful && isItFirstLaunch()) {

                            // A first launch whose price queries failed goes to onError, which
                            // only allows rotation; the first launch stays unfinished, because it
                            // is marked complete only after purchases load.
                            onError(new Throwable("Not successful querying for issues/subs"));

                        } else if (isItFirstLaunch()) {
                            // A successful first launch restores purchases automatically, with the
                            // manual flag false, and the outcome comes back through the restore
                            // callbacks.
                            paymentsHelper.restoreUserPurchases(false);

                        } else if (!isRotated) {
                            // Later launches load purchases from the server silently; after a
                            // rotation nothing is reloaded.
                            loadUserPurchases();
                        } else {
                            allowRotation();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                        // Any failure here only allows rotation again; no alert is shown.
                        allowRotation();
                    }
                });
    }

    //2.3 RESTORE USER PURCHASES
    @Override
    public void onRestoringUserPurchasesStart() {
        // The progress dialog stays up until a purchase load ends or a restore problem is
        // reported.
        mainView.showRestorePurchaseProgressBarDialog(R.string.restoring_puchases);

    }

    // to google and presspad
    @Override
    public void onRestoringUserPurchasesSuccess(boolean isManualPurchaseRestore, List<Receipt> arrayList) {
        // A null or empty receipt list still loads purchases, so the user learns the outcome; the
        // manual flag decides whether a snackbar or a no-purchases toast is shown.
        if (arrayList != null && arrayList.size() > 0) {
            sendRestoredPurchasesToPresspadServer(arrayList, isManualPurchaseRestore, true);
        } else {
            loadUserPurchases(isManualPurchaseRestore, false);
        }
    }

    @Override
    public void onRestoringUserPurchasesSuccess(ArrayList<RestoreItems> arrayList, boolean isManualPurchaseRestore) {
        // Unlike the Amazon variant, this list is not checked for null.
        if (arrayList.size() > 0) {
            sendRestoredPurchasesToPresspadServer(arrayList, isManualPurchaseRestore, false);
        } else {
            loadUserPurchases(isManualPurchaseRestore, false);
        }
    }

    @Override
    public void onProblemWithRestoringPurchases(int problemType) {
        // The int is a string resource id shown as a toast; dismissing the dialog and allowing
        // rotation ends the restore flow.
        mainView.showToast(problemType);
        mainView.dismissRestorePurchaseProgressBarDialog();
        allowRotation();
    }

    // if google, extra step - acknowledge the purchases confirmed by the server
    private void sendRestoredPurchasesToPresspadServer(List arrayList/* amazon: ReceiptList google: restoreItems*/,
                                                                 boolean isManuallyRestored,
                                                                 boolean isAmazonUser) {

        //amazon users send receipt list
        (isAmazonUser ? repositoryHelper.postAmazonUsersRestoredPurchases((ArrayList<Receipt>) arrayList)

                //send list, then keep the items confirmed by the server and finally ack them
                : repositoryHelper.postGoogleUsersRestoredPurchases((List<RestoreItems>) arrayList)
                .toObservable().flatMap(purchasesFromPresspadServer -> Observable.fromCallable(() -> getVerifiedRestoredItems((List<RestoreItems>) arrayList, purchasesFromPresspadServer))
                        .flatMap(Observable::fromIterable)
                        .flatMapIterable(RestoreItems::getPurchasesList)
                        .flatMap(purchase -> acknowledgePurchase(purchase))
                        .toList()
                        .flatMapObservable(integers -> Observable.just(true)), (userPurchases, aBoolean) -> userPurchases)

                .singleOrError())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new SingleObserver<UserPurchases>() {
                    // Success carries the server's UserPurchases once the post, and on the Play
                    // billing path every acknowledgement, is done. On that path the server reply
                    // is matched against the items sent, each purchase of the kept items is
                    // acknowledged, toList waits for all of them, and a single true is combined
                    // back with the server reply. An empty kept list still succeeds, because
                    // toList then emits an empty list.
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposableOnStop.add(d);
                    }

                    @Override
                    public void onSuccess(UserPurchases userPurchases) {
                        // Purchases are then loaded again from the server so the screen shows what
                        // the server recorded.
                        loadUserPurchases(isManuallyRestored, false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed acknowledgement gets its own message; any other failure,
                        // including a server error, asks the user to contact support.
                        if (e instanceof PlayPurchaseAcknowledger.AckowledgmentFailedException) {

                            onProblemWithRestoringPurchases(R.string.acknowledgment_failed);
                        } else {
                            onProblemWithRestoringPurchases(R.string.problem_with_restore_contact_support);
                        }
                    }
                });
    }

    //used in case of google
    private List<RestoreItems> getVerifiedRestoredItems(List<RestoreItems> restorableItems, UserPurchases
            purchasesFromPresspadServer) {
        // Keeps a restore group when any of its purchases has an order id equal to a purchase id
        // the server returned for the same type: in-app groups are checked against issue
        // purchases, subscription groups against subscription purchases, and groups of any other
        // type are dropped. A kept group goes on with all its purchases; for example, a group with
        // order ids A and B is kept when the server lists only B.
        List<IssuePurchase> inappPurchasesFromServer = purchasesFromPresspadServer.getIssuePurchases();
        List<SubscriptionPurchase> subPurchasesFromServer = purchasesFromPresspadServer.getSubscriptionPurchases();
        List<RestoreItems> restorableItemsCleared = new ArrayList<>();

        for (RestoreItems restoreItems : restorableItems) {
            boolean areInappsCurrentlyChecked = restoreItems.getType().equals(BillingClient.SkuType.INAPP);
            boolean areSubsCurrentlyChecked = restoreItems.getType().equals(BillingClient.SkuType.SUBS);

            for (Purchase purchase : restoreItems.getPurchasesList()) {
                String currentRestorableItemOrderId = purchase.getOrderId();
                if (areInappsCurrentlyChecked) {
                    for (IssuePurchase issuePurchase : inappPurchasesFromServer) {
                        if (issuePurchase.getPurchaseId().equals(currentRestorableItemOrderId)) {
                            restorableItemsCleared.add(restoreItems);
                            break;
                        }
                    }
                } else if (areSubsCurrentlyChecked) {
                    for (SubscriptionPurchase subPurchase : subPurchasesFromServer) {
                        if (subPurchase.getPurchaseId().equals(currentRestorableItemOrderId)) {
                            restorableItemsCleared.add(restoreItems);
                            break;
                        }
                    }
                }
            }
        }
        return restorableItemsCleared;
    }

    //2.4 LOADING USER PURCHASES

    private void loadUserPurchases() {
        // Automatic load: no snackbar and no toast.
        loadUserPurchases(false, false);
    }

    private void loadUserPurchasesFromDatabase() {
        // Restore path after the activity was killed: purchases come from the database with no
        // server call, and errors are ignored.
        repositoryHelper.getUsersPurchasesFromDatabaseSingle().
                observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new SingleObserver<UserPurchases>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposableOnStop.add(d);
                    }

                    @Override
                    public void onSuccess(UserPurchases userPurchases) {
                        if (userPurchases.getIssuePurchases() != null) {
                            setCustomerIssuesRelated(userPurchases.getIssuePurchases());
                        }
                        if (userPurchases.getSubscriptionPurchases() != null) {
                            setCustomerSubsRelated(userPurchases.getSubscriptionPurchases());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });
    }

    //in any kind of purchase restoration (manual or automatic)
    private void loadUserPurchases(boolean shallShowSnackbar, boolean shallShowToast) {
        // shallShowToast is true only after a new purchase, and shallShowSnackbar for a manual
        // restore or a new purchase; automatic loads pass neither. A purchase that leaves no
        // purchases at all counts as a verification failure, typed INAPP when an issue buy is
        // remembered and SUBS otherwise; a manual restore with none shows the no-purchases toast.
        // Otherwise purchases are applied and the matching message is shown. Any success, empty or
        // not, ends in onLoadingUserPurchasesSuccess.
        getUserPurchasesRestorationSingle()
                .subscribe(new SingleObserver<UserPurchases>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposableOnStop.add(d);
                    }

                    @Override
                    public void onSuccess(UserPurchases userPurchases) {
                        if (userPurchases != null) {

                            if (shallShowSnackbar && arePurchasesEmpty(userPurchases)) {

                                if (shallShowToast) {
                                    onPurchaseVerificationFailure(issueToBuyProductId != null ? BillingClient.SkuType.INAPP : BillingClient.SkuType.SUBS,
                                            R.string.problem_with_purchase_contact_support);
                                } else {
                                    onProblemWithRestoringPurchases(R.string.no_purchases_found);
                                }
                            } else {
                                if (userPurchases.getIssuePurchases() != null) {
                                    setCustomerIssuesRelated(userPurchases.getIssuePurchases());
                                }

                                if (userPurchases.getSubscriptionPurchases() != null) {
                                    setCustomerSubsRelated(userPurchases.getSubscriptionPurchases());
                                }

                                if (shallShowToast) {
                                    mainView.showToast(R.string.purchase_completed);
                                } else if (shallShowSnackbar) {
                                    mainView.showSnackBar(R.string.restore_completed);
                                }
                            }
                        }
                        onLoadingUserPurchasesSuccess();
                    }

                    @Override
                    public void onError(Throwable e) {

                        // A failed load ends the flow: the dialog goes and rotation returns, but
                        // the first launch is not marked complete.
                        mainView.dismissRestorePurchaseProgressBarDialog();
                        allowRotation();
                    }
                });
    }

    /**
     * Empty means both lists are null or empty; one subscription and a null issue list, for
     * example, is not empty.
     */
    private boolean arePurchasesEmpty(UserPurchases purchases) {
        return (purchases.getIssuePurchases() == null || purchases.getIssuePurchases().size() == 0) &&
                (purchases.getSubscriptionPurchases() == null || purchases.getSubscriptionPurchases().size() == 0);
    }

    /**
     * Subscriptions are sorted in descending order of expiration date, so setCustomerSubsRelated
     * can take index 0 as the one that expires last. A subscription without a product id gets its
     * expiration value as product id and is flagged as a promocode. The result is saved before it
     * reaches the subscriber; mapping and saving run on the io scheduler and the result is
     * delivered on the main thread.
     */
    private Single<UserPurchases> getUserPurchasesRestorationSingle() {
        return repositoryHelper.getUsersPurchases()
                .map(userPurchases -> {
                    List<SubscriptionPurchase> subscriptionPurchases = userPurchases.getSubscriptionPurchases();
                    if (subscriptionPurchases != null && subscriptionPurchases.size() > 0) {
                        Collections.sort(subscriptionPurchases, (o1, o2) -> (o2.getExpirationDate().compareTo(o1.getExpirationDate())));

                        for (SubscriptionPurchase purchase : subscriptionPurchases) {
                            if (purchase.getProductId() == null || purchase.getProductId().isEmpty()) {
                                purchase.setProductId(purchase.getExpirationDate());
                                purchase.setPromocode(true);
                            }
                        }
                        userPurchases.setSubscriptionPurchases(subscriptionPurchases);
                    }
                    return userPurchases;
                })
                .doOnSuccess(purchases -> repositoryHelper.saveUserPurchases(purchases))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public void setCustomerSubsRelated(List<SubscriptionPurchase> subscriptions) {
        // The first element must be the one that expires last, as in the sorted lists passed in
        // here. It replaces the current subscription only when its expiration is still ahead, a
        // positive time difference; an expired first element or an empty list leaves the current
        // one in place. The view is then told whether any current subscription is held.
        if (subscriptions != null && subscriptions.size() > 0 &&
                DateUtils.getTimeDifference(subscriptions.get(0).getExpirationDate()) > 0L) {//expires > 0 - subscription is still active
            DataManager.currentSubs.currentCustomerSub = subscriptions.get(0);
        }

        mainView.setSub(DataManager.currentSubs.currentCustomerSub != null);
        mainView.updateDetailsFragment(null);
    }

    @Override
    public void setCustomerIssuesRelated(List<IssuePurchase> issuePurchaseList) {
        if (issuePurchaseList != null) {
            // A remembered issue buy gets its status updated before the bought issues reload.
            if (issueToBuyProductId != null && !issueToBuyProductId.isEmpty()) {
                changeIssueStatusAfterPurchase(issueToBuyProductId, null);
            }
            // Bought issues are read again from the repository rather than taken from the list
            // passed in.
            getUserBoughtIssues().subscribe(new SingleObserver<List<IssuePurchase>>() {
                @Override
                public void onSubscribe(Disposable d) {
                    compositeDisposableOnStop.add(d);
                }

                @Override
                public void onSuccess(List<IssuePurchase> purchases) {
                    mainView.changeBoughtIssues(purchases);
                }

                @Override
                public void onError(Throwable e) {
                    failureHappened("reloading user issues");
                }
            });
        }
    }

    //common
    private void onLoadingUserPurchasesSuccess() {
        // The first launch is marked complete on every successful purchase load, even an empty
        // one.
        setFirstLaunchCompleted();
        mainView.dismissRestorePurchaseProgressBarDialog();

        // A launch promocode is activated only now, after purchases, and rotation stays disabled
        // until it is done.
        if (promocode == null || promocode.isEmpty()) {
            allowRotation();
        } else {
            activatePromocode(promocode);
        }
    }

    public void activatePromocode(String promocode) {

        // The activated item is saved on the io thread before the result arrives, and the progress
        // dialog appears as soon as the request is subscribed.
        repositoryHelper.postPromocode(promocode)
                .doOnSuccess(promocodedItem -> repositoryHelper.savePromocodedItem(promocodedItem.getPromocode()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<DownloadedPromocode>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposableOnStop.add(d);
                        mainView.showRestorePurchaseProgressBarDialog(R.string.activating_promocode);
                    }

                    @Override
                    public void onSuccess(DownloadedPromocode downloadedPromocode) {
                        onActivatingPromocodeSuccess(downloadedPromocode);
                    }

                    @Override
                    public void onError(Throwable e) {
                        onActivatingPromocodeFailure(e);
                    }
                });
    }

    private void onActivatingPromocodeFailure(Throwable e) {
        mainView.dismissRestorePurchaseProgressBarDialog();
        // The error message is searched for status codes: a message containing 404 shows the
        // used-code toast, one with 400 the invalid-code toast, and any other failure shows no
        // toast.
        if (e.getMessage().contains("404")) {
            mainView.showToast(R.string.promocode_used);
        } else if (e.getMessage().contains("400")) {
            mainView.showToast(R.string.promocode_invalid);
        }
        allowRotation();
        // Clearing the code keeps it from being activated again on a later purchase load.
        promocode = null;
    }

    private void onActivatingPromocodeSuccess(DownloadedPromocode downloadedPromocode) {
        String type = downloadedPromocode.getPromocode().getType();

        // A subscription code whose expiry is already past, a negative time difference, only shows
        // the expired toast.
        if (type.equals("subscription") && DateUtils.getTimeDifference(downloadedPromocode.getPromocode().getExpires()) < 0) {
            mainView.showToast(R.string.promocode_expired);
            onActivatingPromocode();

        } else {
            if (type.equals("subscription")) {
                // A valid subscription code reloads subscriptions sorted latest first and applies
                // them, so the new subscription can become the current one.
                repositoryHelper
                        .getUserSubscriptionsSortedDescByExpirationDate()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SingleObserver<List<SubscriptionPurchase>>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                compositeDisposableOnStop.add(d);
                            }

                            @Override
                            public void onSuccess(List<SubscriptionPurchase> subscriptionPurchases) {
                                setCustomerSubsRelated(subscriptionPurchases);
                                onActivatingPromocode();
                            }

                            @Override
                            public void onError(Throwable e) {
                                onActivatingPromocode();
                                failureHappened("reloading user subscriptions");
                            }
                        });
            } else if (type.equals("issue")) {
                // An issue code updates the status by issue id, since no product id comes with it.
                changeIssueStatusAfterPurchase(null, downloadedPromocode.getPromocode().getIssueId());
                onActivatingPromocode();
            }
        }
    }

    private void onActivatingPromocode() {
        // Ends promocode handling the same way on each path that reaches it: dialog closed,
        // rotation allowed, code dropped.
        mainView.dismissRestorePurchaseProgressBarDialog();
        allowRotation();
        promocode = null;
    }

    private void changeIssueStatusAfterPurchase(String productId, String issueId) {

        // The callers here pass either productId or issueId and leave the other null. The list
        // position is looked up from issueId only, and the status write that follows clears the
        // remembered issue buy.
        getUserBoughtIssues().subscribe(new SingleObserver<List<IssuePurchase>>() {
            @Override
            public void onSubscribe(Disposable d) {
                compositeDisposableOnStop.add(d);
            }

            @Override
            public void onSuccess(List<IssuePurchase> issuePurchases) {
                mainView.changeItemsBoughtStatus(getMagazinesPosition(issueId), issuePurchases);
                // updating purchased status
                updateMagazinBuyStatus(productId, issueId, 45);
            }

            @Override
            public void onError(Throwable e) {
                failureHappened("reloading user isueas");
            }
        });
    }

    /**
     * Shared by both status paths: the read runs on io and is delivered on the main thread.
     */
    private Single<List<IssuePurchase>> getUserBoughtIssues() {
        return repositoryHelper.getUserBoughtIssues()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    // 3 BUYING PROCESS
    public void buySubscription(String productId) {
        // Rotation is disabled for the whole purchase and allowed again by the billing callbacks.
        // The third argument is true when a current subscription exists whose expiration is
        // already past; the fourth is that subscription's product id, or null when there is none.
        if (isInternetTurnedOn()) {
            disableRotation();

            paymentsHelper.buySubscription(
                    repositoryHelper.getSubsSkuDetailsByProductId(productId),
                    (Activity) mainView.getPresenterContext(),
                    DataManager.currentSubs.currentCustomerSub != null && DateUtils.getTimeDifference(DataManager.currentSubs.currentCustomerSub.getExpirationDate()) < 0L,
                    DataManager.currentSubs.currentCustomerSub != null ? DataManager.currentSubs.currentCustomerSub.getProductId() : null
            );
        } else {
            mainView.showToast(R.string.please_turn_on_the_internet);
        }
    }

    public void buyIssue(String productId) {
        if (isInternetTurnedOn()) {
            disableRotation();
            // Remembered so later callbacks can reset or update this issue's status without being
            // passed the id.
            issueToBuyProductId = productId;
            paymentsHelper.buyIssue(
                    repositoryHelper.getIssueSkuDetailsByProductId(productId),
                    (Activity) mainView.getPresenterContext()
            );
        } else {
            // Offline, the status is written back to 0, the value the failure paths also write.
            updateMagazinBuyStatus(productId, null, 0);
            mainView.showToast(R.string.please_turn_on_the_internet);
        }
    }

    @Override
    public void onItemAlreadyOwn() {
        // The remembered issue's status is reset before the support dialog opens in restore mode.
        updateMagazinBuyStatus(0);
        mainView.openSupportDialogWithRestoreMode();
    }

    @Override
    public void onPurchaseSuccessful(Purchase purchase) {
        // The type is chosen by a text search: original JSON that contains "issue" anywhere is
        // posted as an in-app purchase, anything else as a subscription.
        postUserPurchase(purchase.getOriginalJson().contains("issue") ? BillingClient.SkuType.INAPP : BillingClient.SkuType.SUBS, purchase);
    }

    private void postUserPurchase(final String type, Purchase purchase) {
        // The purchase is posted to the server first and acknowledged only after the server
        // accepts it; the result selector keeps the server's UserPurchases, and firstOrError turns
        // the chain back into a Single.
        repositoryHelper.postNewPurchase(purchase.getOriginalJson(), type).toObservable()
                .flatMap(userPurchases -> acknowledgePurchase(purchase), (userPurchases, aBoolean) -> userPurchases).firstOrError()

                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new SingleObserver<UserPurchases>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposableOnStop.add(d);
                    }

                    @Override
                    public void onSuccess(UserPurchases userPurchases) {
                        // setting purchase statuses
                        loadUserPurchases(true, true);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The type passed on decides whether the issue status is reset.
                        if (e instanceof PlayPurchaseAcknowledger.AckowledgmentFailedException) {
                            onPurchaseVerificationFailure(type, R.string.acknowledgment_failed);
                        } else {
                            onPurchaseVerificationFailure(type, R.string.problem_with_purchase_contact_support);
                        }
                    }
                });
    }

    private ObservableSource<Boolean> acknowledgePurchase(Purchase purchase) {
        // When isKindle is true no acknowledgement is made and the step succeeds at once;
        // otherwise the purchase is acknowledged as non-consumable through the billing library.
        return (repositoryHelper.isKindle()) ? Observable.just(true) : playPurchaseAcknowledger.acknowledgeNonConsumable(purchase).toObservable();
    }

    @Override
    public void onPurchaseVerificationFailure(String skuType, int textResourceId) {
        // Only an issue purchase has a buy status to reset; subscriptions go straight to the
        // message. A resource id of 0 means no toast.
        switch (skuType) {
            case BillingClient.SkuType.INAPP:
                updateMagazinBuyStatus(0);
                break;
        }

        if (textResourceId != 0) {
            mainView.showToast(textResourceId);
        }
        allowRotation();
    }

    private void updateMagazinBuyStatus(int status) {
        // Uses the remembered issue product id, which may already be null.
        updateMagazinBuyStatus(issueToBuyProductId, null, status);
    }

    private void updateMagazinBuyStatus(String productId, String issueId, int status) {
        // On completion the details fragment is refreshed and the remembered issue buy is cleared,
        // whichever path wrote the status; failures are ignored.
        repositoryHelper.updateCurrentStatus(productId, issueId, status)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposableOnStop.add(d);
                    }

                    @Override
                    public void onComplete() {
                        mainView.updateDetailsFragment(null);
                        issueToBuyProductId = null;
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                });
    }

    // 3 DOWNLOADING PROCESS
    private void restoreDownloads() {
        // Two steps: the first subscribes to the download observer's progress stream, the second
        // creates one progress observable for each download saved in the repository, so tracking
        // resumes after a restart. Their disposables go into the composite, so onStop stops the
        // tracking.
        downloadProgressObserver.observeDownloadProgress()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DownloadingObject>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposableOnStop.add(d);
                    }

                    @Override
                    public void onNext(DownloadingObject downloadingObject) {
                        // A record with no state, or one that has ended, is removed from the
                        // repository; OK_DIFFERENCE updates the progress and any other state is
                        // ignored.
                        if (downloadingObject.getDownloadState() == null) {
                            deleteDownloadedObject(downloadingObject.getId());
                        } else {
                            switch (downloadingObject.getDownloadState()) {
                                case OK_DIFFERENCE: {
                                    changeDownloadProgress(downloadingObject);
                                    break;
                                }
                                case ENDED: {
                                    deleteDownloadedObject(downloadingObject.getId());
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }

                    private void deleteDownloadedObject(String downloadingObjectId) {
                        repositoryHelper.deleteDownloadedObject(downloadingObjectId)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new CompletableObserver() {
                                    @Override
                                    public void onSubscribe(Disposable d) {
                                        compositeDisposableOnStop.add(d);
                                    }

                                    @Override
                                    public void onComplete() {

                                    }

                                    @Override
                                    public void onError(Throwable e) {

                                    }
                                });
                    }
                });

        repositoryHelper.getDownloadedObjects()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<List<DownloadingObject>>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposableOnStop.add(d);
                    }

                    @Override
                    public void onSuccess(List<DownloadingObject> downloadingObjects) {
                        if (downloadingObjects != null && downloadingObjects.size() > 0) {
                            for (DownloadingObject downObject : downloadingObjects) {
                                compositeDisposableOnStop.add(downloadProgressObserver.createDownloadProgressObservable(downObject.getDownloadId(), downObject.getId()));
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });
    }

    public void observeDownloadProgress(long downloadId, String issueId) {
        // The download id and issue id are saved first so restoreDownloads can find the download
        // again after a restart; tracking starts only once the save completes.
        repositoryHelper.saveDownloadingObject(downloadId, issueId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposableOnStop.add(d);
                    }

                    @Override
                    public void onComplete() {
                        compositeDisposableOnStop.add(downloadProgressObserver.createDownloadProgressObservable(downloadId, issueId));

                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });
    }

    private void changeDownloadProgress(DownloadingObject downloadingObject) {
        // Writes the new progress into the status found by download id, then reads all statuses
        // again and updates the single list item, found by issue id, and the details fragment with
        // the progress value.
        repositoryHelper.updateMagazineStatusWithProgress(downloadingObject.getDownloadId(), downloadingObject.getDownloadProgress())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposableOnStop.add(d);
                    }

                    @Override
                    public void onComplete() {
                        repositoryHelper.getCurrentStatuses()
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new SingleObserver<List<MagazineStatus>>() {
                                    @Override
                                    public void onSubscribe(Disposable d) {
                                        compositeDisposableOnStop.add(d);
                                    }

                                    @Override
                                    public void onSuccess(List<MagazineStatus> statuses) {
                                        mainView.changeItemsMagazineStatus(getMagazinesPosition(downloadingObject.getId()), statuses);
                                        mainView.updateDetailsFragment(downloadingObject.getId(), downloadingObject.getDownloadProgress());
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

    // 4 BROADCASTS
    public void onUIBroadcastReceive(String issueId, int downloadStatus, String issueTitle) {
        // The download status goes to the download toast together with the issue title. The
        // string resource is 0 on this path.
        updateItemsMagazineStatus(issueId, downloadStatus, issueTitle, 0, true);
    }

    private void updateItemsMagazineStatus(String issueId, int resourceId, boolean refreshDetails) {
        // No issue title is passed, so the string resource toast is shown instead of the download
        // toast.
        updateItemsMagazineStatus(issueId, 0, null, resourceId, refreshDetails);
    }

    /**
     * Reads all statuses and updates the item at the issue's position in the displayed list.
     */
    private void updateItemsMagazineStatus(String id, int downloadStatus, String issueTitle, int stringResourceId, boolean refreshDetailsFragment) {
        repositoryHelper.getCurrentStatuses().
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new SingleObserver<List<MagazineStatus>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposableOnStop.add(d);
                    }

                    @Override
                    public void onSuccess(List<MagazineStatus> statuses) {
                        mainView.changeItemsMagazineStatus(getMagazinesPosition(id), statuses);
                        if (refreshDetailsFragment) {
                            mainView.updateDetailsFragment(id);
                        }

                        // Under the downloaded filter the list is reloaded, since a status change
                        // can add the issue to that filter or remove it.
                        if (currentFilter == FilterOptions.DOWNLOADED) {
                            loadFilteredMagazines(currentFilter, currentSorting);
                        }

                        // An issue title selects the download toast. Without one the given string
                        // resource is shown.
                        if (issueTitle != null) {
                            mainView.showToastAfterDownload(downloadStatus, issueTitle);
                        } else {
                            mainView.showToast(stringResourceId);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                });

    }

    // CHECKS
    public boolean isItFirstLaunch() {
        return repositoryHelper.isItFirstLaunch();
    }

    private void setFirstLaunchCompleted() {
        // Called after purchases load; until then isItFirstLaunch stays true.
        repositoryHelper.completeFirstLaunch();
    }

    private boolean isItNewUser() {
        return repositoryHelper.isItNewUser();
    }

    // new if published within the last 7 days
    public boolean isArticleNew(String date) {
        // The absolute value means a date up to 7 days in the future also counts as new.
        return Math.abs(DateUtils.getTimeDifference(date)) <= android.text.format.DateUtils.WEEK_IN_MILLIS;
    }

    public Intent getFacebookAppIntent(StoreInfo currentStore) {
        // App-scheme link built from the page id; the web variant below uses the same id.
        String facebookUrl = "fb://page/" + currentStore.getFacebookID();
        return new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
    }

    public Intent getFacebookIntent(StoreInfo currentStore) {
        String facebookUrl = "https://www.facebook.com/" + currentStore.getFacebookID();
        return new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
    }

    public Intent getTwitterAppIntent(StoreInfo currentStore) {
        // The app link uses the Twitter id, while the web link below uses the Twitter name.
        String twitterUrl = "twitter://user?user_id=" + currentStore.getTwitterID();
        return new Intent(Intent.ACTION_VIEW, Uri.parse(twitterUrl));
    }

    public Intent getTwitterIntent(StoreInfo currentStore) {
        String twitterUrl = "https://twitter.com/" + currentStore.getTwitterName();
        return new Intent(Intent.ACTION_VIEW, Uri.parse(twitterUrl));
    }

    public Intent getInstagramAppIntent(StoreInfo currentStore) {
        // Both Instagram intents use the name; the app variant goes through the _u path over http.
        String instagramUrl = "http://instagram.com/_u/" + currentStore.getInstagramName();
        return new Intent(Intent.ACTION_VIEW, Uri.parse(instagramUrl));
    }

    public Intent getInstagramIntent(StoreInfo currentStore) {
        String instagramUrl = "https://instagram.com/" + currentStore.getInstagramName();
        return new Intent(Intent.ACTION_VIEW, Uri.parse(instagramUrl));
    }

    public Intent getWebsiteIntent(StoreInfo currentStore) {
        // The stored website address is parsed as it is.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(currentStore.getWebsiteUrl()));
    }

    public Intent getPresspadWebsite() {
        // The site address depends on isKindle.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(UrlUtils.getPresspadWebsite(isKindle())));
    }

    public void changeMagazinesFiltering(FilterOptions checkedFilteringOption, SortingOptions checkedSortingOption) {

        // Nothing is reloaded when the same filter and sorting are chosen again.
        if (checkedFilteringOption != currentFilter || checkedSortingOption != currentSorting) {
            currentFilter = checkedFilteringOption;
            currentSorting = checkedSortingOption;
            loadFilteredMagazines(currentFilter, currentSorting);
        }
    }

    private void loadFilteredMagazines(FilterOptions filterOptions, SortingOptions sortOption) {
        repositoryHelper.getFilteredAndSortedData(filterOptions, sortOption)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<List<ShopIssue>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposableOnStop.add(d);
                    }

                    @Override
                    public void onSuccess(List<ShopIssue> issues) {

                        // The shared list is replaced so that positions found later match the list
                        // the view shows.
                        changeCurrentlyDisplayedList(issues);
                        mainView.changeShownMagazines(issues);
                    }

                    @Override
                    public void onError(Throwable e) {
                        failureHappened("filtering and sorting magazines");
                    }
                });
    }

    public void restorePurchasesOnUserDemand() {
        if (isInternetTurnedOn()) {
            disableRotation();
            // true marks the restore as manual, which leads to the snackbar or the no-purchases
            // toast at the end.
            paymentsHelper.restoreUserPurchases(true);
        } else {
            mainView.showToast(R.string.restore_no_internet);
        }
    }

    public void deleteFile(final String issueId) {
        // Deletes only when a status exists for the issue; with none the Maybe completes empty and
        // nothing happens. After the record is removed the item is refreshed with the deleted
        // toast. Under the downloaded filter the issue leaves the list, so the details fragment is
        // removed instead of refreshed.
        repositoryHelper.getMagazineStatusById(issueId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new MaybeObserver<MagazineStatus>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposableOnStop.add(d);
                    }

                    @Override
                    public void onSuccess(MagazineStatus magazineStatus) {
                        repositoryHelper.deleteFileFromDatabase(issueId)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new CompletableObserver() {
                                    @Override
                                    public void onSubscribe(Disposable d) {
                                        compositeDisposableOnStop.add(d);
                                    }

                                    @Override
                                    public void onComplete() {
                                        updateItemsMagazineStatus(
                                                issueId,
                                                R.string.issue_was_deleted,
                                                currentFilter != FilterOptions.DOWNLOADED
                                        );
                                        if (currentFilter == FilterOptions.DOWNLOADED) {
                                            mainView.removeDetailsFragment();
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable e) {

                                    }
                                });
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });
    }


    public Intent getEmailIntent() {

        // The subject and the body both include the app name; the body also carries the customer
        // and device ids.
        String appName = mainView.getStringFromResource(R.string.app_name);

        Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a bare mailto: URI lets only email apps handle the intent.
        mailIntent.setData(Uri.parse("mailto:"));
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, "Android feedback - " + appName);
        mailIntent.putExtra(Intent.EXTRA_TEXT, Utils.getMailContent(
                mainView.getPresenterContext().getString(R.string.mail_content),
                appName,
                repositoryHelper.getCustomerId(),
                repositoryHelper.getDeviceId())
        );
        mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@publisher.example"});
        return mailIntent;
    }

    public boolean isInternetTurnedOn() {
        return InternetUtils.isNetworkAvailable(mainView.getPresenterContext());
    }

    @Override
    public boolean isKindle() {
        return repositoryHelper.isKindle();
    }

    public void onStop() {
        // clear is used rather than dispose, so the same composite still accepts the subscriptions
        // made after onRestart.
        userRegistrationHelper.clear();
        compositeDisposableOnStop.clear();
        paymentsHelper.clearDisposables();
    }

    public void onDestroy() {
        // The billing connection is ended only on destroy, so it outlives stop and restart.
        paymentsHelper.endConnection();
    }

    public void onRestart() {
        // A user still new after a stop repeats the whole launch. During the first launch the
        // store's enabled state is checked again, and paging that onStop cut short goes on from
        // the issues already gathered, which open screens keep using.
        if (isItNewUser()) {
            checkLaunchRequirements();
        } else if (isItFirstLaunch()) {
            //check if store is enabled
            repositoryHelper.getStoreFromDatabaseSingle()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new SingleObserver<StoreInfo>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            compositeDisposableOnStop.add(d);
                        }

                        @Override
                        public void onSuccess(StoreInfo store) {
                            if (!store.isActive() || !store.isAndroidEnabled()) {
                                mainView.showNoAvailableMagazineAlert();
                            } else if (pagingIssues) {
                                loadIssues(DataManager.Feed.currentlyDisplayedListOfMagz.size());
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                        }
                    });
        } else {
            // A settled user reconnects billing as a restore and resumes download tracking; the
            // issue list is not reloaded.
            connectWithBillingServersAndFetch(true);
            restoreDownloads();
        }
    }

    /**
     * Linear scan returning the index of the first item whose id equals issueId.
     */
    public int getMagazinesPosition(String issueId) {

        // returned when the issue isn't in the displayed list
        int position = -1;

        for (int i = 0; i < DataManager.Feed.currentlyDisplayedListOfMagz.size(); i++) {
            ShopIssue currentMagz = DataManager.Feed.currentlyDisplayedListOfMagz.get(i);

            if (currentMagz.getId().equals(issueId)) {
                position = i;
                break;
            }
        }
        return position;
    }

    @Override
    public void allowRotation() {
        // Rotation is allowed again only on API 18 and later, while disableRotation below has no
        // such check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mainView.allowRotation();
        }

    }

    private void disableRotation() {

        mainView.disableRotation();
    }

    public boolean isDifferentFilteringSelected() {
        // Only the filter counts; a changed sorting alone returns false.
        return currentFilter != FilterOptions.ALL;
    }

    public void changeMagazinesFilteringToDefault() {
        // Resets both filter and sorting, reloading only when either of them differs.
        changeMagazinesFiltering(FilterOptions.ALL, SortingOptions.DEFAULT);
    }
}
