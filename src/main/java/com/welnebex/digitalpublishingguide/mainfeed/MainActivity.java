/*
 * Serves as the main screen of the magazine store. It shows a horizontally scrolling grid of
 * issues, a navigation drawer and a toolbar that changes when an issue's details are open. It acts
 * as the view for `MainPresenter`: the presenter pushes data and UI changes through the `MainView`
 * methods. Taps from the grid adapter, dialogs, drawer panel and an inner broadcast receiver are
 * sent back to the presenter. Scroll position, drawer state and panel scroll from a saved instance
 * are held in fields and applied once, when the data or page that needs them arrives. Issue
 * details open as a tagged fragment on the back stack.
 */
package com.welnebex.digitalpublishingguide.mainfeed;

import android.animation.ValueAnimator;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Fade;
import androidx.transition.TransitionManager;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.google.android.material.snackbar.Snackbar;
import com.welnebex.digitalpublishingguide.R;
import com.welnebex.digitalpublishingguide.base.basics.BaseActivity;
import com.welnebex.digitalpublishingguide.details.DetailsFragment;
import com.welnebex.digitalpublishingguide.dialogs.DeleteIssueDialogFragment;
import com.welnebex.digitalpublishingguide.dialogs.FilterOptionsDialogFragment;
import com.welnebex.digitalpublishingguide.dialogs.RestorePurchaseProgressBarDialogFragment;
import com.welnebex.digitalpublishingguide.dialogs.SubscriptionDialogFragment;
import com.welnebex.digitalpublishingguide.dialogs.SupportDialogFragment;
import com.welnebex.digitalpublishingguide.dialogs.listeners.DeleteDialogListener;
import com.welnebex.digitalpublishingguide.dialogs.listeners.FilterDialogListener;
import com.welnebex.digitalpublishingguide.dialogs.listeners.SubscriptionDialogListener;
import com.welnebex.digitalpublishingguide.dialogs.listeners.SupportDialogListener;
import com.welnebex.digitalpublishingguide.helpers.SharedPreferencesHelper;
import com.welnebex.digitalpublishingguide.helpers.api.PressPadConnectionHelper;
import com.welnebex.digitalpublishingguide.helpers.images.GlideImageLoader;
import com.welnebex.digitalpublishingguide.helpers.payments.google.ReactivePlayBilling;
import com.welnebex.digitalpublishingguide.helpers.repository.RepositoryContainer;
import com.welnebex.digitalpublishingguide.helpers.room.JengaRoomDatabase;
import com.welnebex.digitalpublishingguide.mainfeed.issues_recyler.GridItemDecoration;
import com.welnebex.digitalpublishingguide.mainfeed.issues_recyler.MagazineIssuesAdapter;
import com.welnebex.digitalpublishingguide.mainfeed.issues_recyler.MagazineIssuesListener;
import com.welnebex.digitalpublishingguide.mainfeed.webview.OnTouchPanelListener;
import com.welnebex.digitalpublishingguide.mainfeed.webview.PanelWebViewClient;
import com.welnebex.digitalpublishingguide.mainfeed.webview.PanelWebViewListener;
import com.welnebex.digitalpublishingguide.model.addons.MagazineStatus;
import com.welnebex.digitalpublishingguide.model.enums.FilterOptions;
import com.welnebex.digitalpublishingguide.model.enums.PanelTypes;
import com.welnebex.digitalpublishingguide.model.enums.SortingOptions;
import com.welnebex.digitalpublishingguide.model.issues.shopissues.ShopIssue;
import com.welnebex.digitalpublishingguide.model.purchases.IssuePurchase;
import com.welnebex.digitalpublishingguide.model.subs.StoreSubscription;
import com.welnebex.digitalpublishingguide.pdfactivity.PdfActivity;
import com.welnebex.digitalpublishingguide.utils.DesignUtils;
import com.welnebex.digitalpublishingguide.utils.InternetUtils;
import com.welnebex.digitalpublishingguide.utils.WebViewUtils;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.Markwon;
import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.core.MarkwonTheme;
import io.noties.markwon.ext.strikethrough.StrikethroughPlugin;
import io.noties.markwon.image.glide.GlideImagesPlugin;
import io.noties.markwon.linkify.LinkifyPlugin;

import java.util.List;

/**
 * Implements the grid, dialog and web-panel listener interfaces, so the adapter, dialog fragments
 * and panel web view client can each be handed `this` and call straight back into the activity.
 */
public class MainActivity extends BaseActivity implements MainView, MagazineIssuesListener, FilterDialogListener,
        DeleteDialogListener, SubscriptionDialogListener, SupportDialogListener, PanelWebViewListener {

    /**
     * Keys for the activity's own saved state. The presenter's filter, sorting and list keys share
     * the same bundle in onSaveInstanceState.
     */
    public static final String WEBVIEW_POSITION_BUNDLE = "webviewPosition";
    public static final String WAS_DRAWER_OPENED_BUNDLE = "drawerOpened";
    public static final String RECYCLER_STATE_BUNDLE = "recyclerState";

    /**
     * Built in onCreate after the views are found. Most user actions below are passed to it
     * unchanged.
     */
    private MainPresenter mainPresenter;

    private Toolbar toolbar;
    /**
     * True while the details fragment is shown. The navigation icon then acts as back instead of
     * opening the drawer, and the arrow animation runs from hamburger to arrow.
     */
    protected  boolean isHomeAsUp = false;
    /**
     * Only ever set from the saved bundle. setSocialMediaPanel reopens the drawer when it is true.
     */
    private boolean wasDrawerOpened = false;
    private DrawerLayout drawer;
    private ActionBarDrawerToggle actionBarDrawerToggle;
    /**
     * Saved grid scroll state. changeRecyclerViewState applies it to the first list that arrives
     * and then nulls it, so later list changes scroll back to the start instead.
     */
    private Parcelable recyclerState;
    private ProgressBar recyclerProgressBar;
    private RecyclerView magazinesRecyclerView;
    private MagazineIssuesAdapter magazineIssuesAdapter;
    private TextView  subscriptionTextView, detailsTitle;
    private WebView panelWebView;
    private ImageButton filterButton, deleteButton, shareButton;
    private View newsLineHeader;
    private Markwon markwon;
    /**
     * Saved vertical scroll of the panel web view. Zero means there is nothing to restore. It is
     * applied once after the page loads and then reset.
     */
    private int webviewScroll = 0;
    private UIBroadcastReceiver uiBroadcastReceiver;
    /**
     * Filled in setBasicComponents. getCachedFragmentManager also fills it on first use, so
     * callers should go through that method.
     */
    FragmentManager fragmentManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the layout must be set before any findViewById. The saved state must
        // be read before the presenter starts, so recyclerState is ready when the first list is
        // delivered.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_drawer_main);
        // Rotation is locked to the current orientation at start. The presenter can unlock it
        // through allowRotation.
        disableRotation();
        setBasicComponents();
        getDataFromSavedInstanceState(savedInstanceState);

        // The presenter gets a repository made of the Room DAO, the API connection helper and the
        // shared-preferences helper, plus a Google Play billing wrapper bound to this activity.
        mainPresenter = new MainPresenter(this,
                new RepositoryContainer(
                        JengaRoomDatabase.getDatabase(getApplicationContext()).jengaDao(),
                        new PressPadConnectionHelper(),
                        new SharedPreferencesHelper(this)
                ),
                new ReactivePlayBilling(this)
        );
        // Passes both the saved bundle and the launch intent, so the presenter can restore filter
        // and sorting and read any launch extras.
        mainPresenter.onActivityCreate(savedInstanceState, getIntent());

        // Builds the Markdown renderer that setStaticDrawersPanel uses for the drawer's text.
        // Links, strikethrough and Glide-loaded images are enabled.
        markwon = Markwon.builder(this)
                .usePlugin(LinkifyPlugin.create())
                .usePlugin(StrikethroughPlugin.create())
                .usePlugin(new AbstractMarkwonPlugin() {
                    @Override
                    public void configureTheme(MarkwonTheme.Builder builder) {
                        // Multipliers are applied to heading levels one to six in order. An h1 is
                        // 1.7 times the base text size, h2 1.5, h3 1.3, and h4 to h6 stay at base
                        // size.
                        builder.headingTextSizeMultipliers( new float[] {
                                1.7f, 1.5f, 1.3f, 1f, 1f, 1f
                        })
                        .thematicBreakHeight(2)
                        .bulletWidth(10);
                    }
                })
                .usePlugin(new AbstractMarkwonPlugin() {
                    @Override
                    public void configureConfiguration(@NonNull MarkwonConfiguration.Builder builder) {
                        // Decides how a tapped link in the drawer text opens. Only URLs that
                        // URLUtil accepts (for example http or https) go to a Custom Tab with the
                        // app's primary colour; any other scheme, such as "mailto:", goes to a
                        // plain ACTION_VIEW intent.
                        builder.linkResolver((view, link) -> {
                            Context context = MainActivity.this;
                            Uri uri = Uri.parse(link);
                            if (URLUtil.isValidUrl(link)) {
                                // If the Custom Tab cannot be launched, the catch falls back to a
                                // plain view intent for the same URI.
                                try {
                                    CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                                            .setShowTitle(true)
                                            .setToolbarColor(ContextCompat.getColor(context, R.color.primary))
                                            .build();
                                    customTabsIntent.launchUrl(context, uri);
                                } catch (Exception e) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    // Checking resolveActivity first avoids an
                                    // ActivityNotFoundException when no installed app handles the
                                    // URI. In that case the link is only logged.
                                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                                        context.startActivity(intent);
                                    } else {
                                        Log.w("markwon", "No activity found for URI: " + uri);
                                    }
                                }
                            } else {
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                if (intent.resolveActivity(context.getPackageManager()) != null) {
                                    context.startActivity(intent);
                                } else {
                                    Log.w("markwon", "No activity found for URI: " + uri);
                                }
                            }
                        });
                    }
                })
                .usePlugin(GlideImagesPlugin.create(this))
                .build();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles a promocode delivered to an already running activity. Both the presenter and the
        // extra must be present, or nothing happens.
        if (mainPresenter != null && intent.getStringExtra("promocode") != null) {
            // Only the first slash is dropped: "/ABC" becomes "ABC", and "A/B/C" becomes "AB/C".
            String promoCodeWithoutSlash = intent.getStringExtra("promocode").replaceFirst("/", "");
            mainPresenter.activatePromocode(promoCodeWithoutSlash);
        }
    }

    private void getDataFromSavedInstanceState(Bundle savedInstanceState) {
        // The bundle is null on a fresh start, so the fields keep their defaults of null, false
        // and 0.
        if (savedInstanceState != null) {
            recyclerState = savedInstanceState.getParcelable(RECYCLER_STATE_BUNDLE);
            wasDrawerOpened = savedInstanceState.getBoolean(WAS_DRAWER_OPENED_BUNDLE, false);
            webviewScroll = savedInstanceState.getInt(WEBVIEW_POSITION_BUNDLE, 0);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // The grid's layout state is always saved. The drawer flag and panel scroll are written
        // only while the drawer is open, so a closed drawer restores as false and 0 through the
        // defaults in getDataFromSavedInstanceState.
        outState.putParcelable(RECYCLER_STATE_BUNDLE, magazinesRecyclerView.getLayoutManager().onSaveInstanceState());
        if(drawer.isDrawerOpen(Gravity.START)) {
            outState.putBoolean(WAS_DRAWER_OPENED_BUNDLE, true);
            if (panelWebView != null) {
                outState.putInt(WEBVIEW_POSITION_BUNDLE, panelWebView.getScrollY());
            }
        }
        // Filter and sorting are stored as their int codes. The list flag records only whether the
        // adapter held a list, not the list itself.
        outState.putInt(MainPresenter.FILTER_INT_BUNDLE, mainPresenter.getCurrentFilter().getInt());
        outState.putInt(MainPresenter.SORTING_INT_BUNDLE, mainPresenter.getCurrentSorting().getInt());
        outState.putBoolean(MainPresenter.LIST_BUNDLE, magazineIssuesAdapter.getAllIssues() != null);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void allowRotation() { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); }

    @Override
    public void disableRotation() {
        // Before API 18 the USER_ orientation variants are not available, so portrait is forced.
        // From API 18 on, the current orientation is kept, while still allowing its reversed form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
            }
        }
    }

    @Override
    public void onDeleteDialogClick(String id) {
        // Called by the delete dialog with the issue id the user confirmed.
        mainPresenter.deleteFile(id);
    }

    private void setBasicComponents() {
        // The receiver is registered as not exported, so broadcasts from other apps do not reach
        // it. onDestroy unregisters it.
        uiBroadcastReceiver = new UIBroadcastReceiver();
        ContextCompat.registerReceiver(this, uiBroadcastReceiver, uiBroadcastReceiver.getIntentFilter(),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        fragmentManager = getCachedFragmentManager();
        setUI();
        // The same row count is passed to the layout manager, the item decoration and the adapter,
        // so spacing and item sizing agree with the grid.
        setMagazinesRecyclerView(DesignUtils.getNumberOfRows(this));
    }

    private void setUI() {
        setInitToolbar();
        recyclerProgressBar = findViewById(R.id.recycler_progress_bar);
        subscriptionTextView = findViewById(R.id.subscribe_magazine_button);
        newsLineHeader = findViewById(R.id.news_line_header);
        drawer = findViewById(R.id.drawer_layout);
        // The toggle draws the hamburger or arrow icon and animates it as the drawer slides. The
        // icon is tinted white.
        actionBarDrawerToggle = new ActionBarDrawerToggle( this, drawer, toolbar,
                R.string.open_drawer, R.string.close_drawer);
        actionBarDrawerToggle.setDrawerSlideAnimationEnabled(true);
        actionBarDrawerToggle.getDrawerArrowDrawable().setColor(Color.WHITE);
        drawer.addDrawerListener(actionBarDrawerToggle);
        // This replaces the toggle's default click handling, so the icon can act as back while
        // details are open.
        toolbar.setNavigationOnClickListener(navigationOnClickListener);
    }

    private void setInitToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The filter button and title view are looked up before setMainToolbarTitle, which writes
        // into the title view.
        setFilterButton();
        setToolbarTitleTextView();
        setMainToolbarTitle();
    }

    private void setMainToolbarTitle() {
        setToolbarTitle(getStringFromResource(R.string.app_name));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // syncState runs after the drawer has restored its state, so the icon matches whether the
        // drawer is open.
        actionBarDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        actionBarDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Back is handled in order. An open drawer is closed first. With no fragment on the back
        // stack and a non-default filter, the filter is reset instead of leaving. Otherwise
        // default back handling runs.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        else if(getCachedFragmentManager().getBackStackEntryCount() == 0 && mainPresenter.isDifferentFilteringSelected()) {
            mainPresenter.changeMagazinesFilteringToDefault();
        } else { super.onBackPressed(); }
    }

    public void setMagazinesRecyclerView(int numberOfRows) {
        magazinesRecyclerView = findViewById(R.id.main_recycler_view);
        // With HORIZONTAL orientation the span count is the number of rows stacked vertically. For
        // example, 2 gives two rows that scroll sideways together.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, numberOfRows, GridLayoutManager.HORIZONTAL, false);
        magazinesRecyclerView.setLayoutManager(gridLayoutManager);
        magazinesRecyclerView.addItemDecoration(new GridItemDecoration(this, R.dimen.between_items_margin, numberOfRows));
        magazineIssuesAdapter = new MagazineIssuesAdapter(this, this, numberOfRows, new GlideImageLoader());
        magazinesRecyclerView.setAdapter(magazineIssuesAdapter);
    }

    @Override
    public void enableFiltering() {
        // The button is shown only when no details fragment is attached. The click listener is set
        // either way, so the button already works when changeToolbar later shows it.
        if (isDetailsFragmentGone()) filterButton.setVisibility(View.VISIBLE);
        filterButton.setOnClickListener(v -> openFilterOptions());
    }

    private boolean isDetailsFragmentGone() {
        return !isDetailsFragmentVisible();
    }

    private boolean isDetailsFragmentVisible() {
        // Checks only that a fragment with the details tag is attached to the manager.
        return getCachedFragmentManager().findFragmentByTag(DetailsFragment.DETAILS_FRAGMENT_TAG) != null;
    }

    public void openFilterOptions() {
        // The tag lookup stops a second copy of the dialog opening on repeated taps. The same
        // check guards every dialog this activity shows.
        if (getCachedFragmentManager().findFragmentByTag(FilterOptionsDialogFragment.FILTERING_TAG) == null) {
            showDialogFragment(FilterOptionsDialogFragment.
                    newInstance(mainPresenter.getCurrentFilter().getInt(), mainPresenter.getCurrentSorting().getInt()),
                    FilterOptionsDialogFragment.FILTERING_TAG);
        }
    }

    @Override
    public void setInitMagazinesData(List<ShopIssue> shopIssues, List<MagazineStatus> magazineStatusesList) {
        // Returns silently until both the grid and its adapter exist. The other data setters below
        // guard the same way.
        if (magazineIssuesAdapter == null || magazinesRecyclerView == null) return;
        // The first delivery carries both issues and their download statuses. changeShownMagazines
        // later replaces only the issue list, and setMagazines updates only prices.
        magazineIssuesAdapter.setInitData(shopIssues, magazineStatusesList);
        changeRecyclerViewState(shopIssues);
    }

    @Override
    public void changeShownMagazines(List<ShopIssue> sortedAndFilteredAvailableMagazines) {
        if (magazineIssuesAdapter == null || magazinesRecyclerView == null) return;
        magazineIssuesAdapter.setAllIssues(sortedAndFilteredAvailableMagazines);
        changeRecyclerViewState(sortedAndFilteredAvailableMagazines);
    }

    @Override
    public void setMagazines(List<ShopIssue> shopIssues) {
        if (magazineIssuesAdapter == null || magazinesRecyclerView == null) return;
        magazineIssuesAdapter.setPrices(shopIssues);
    }

    @Override
    public void changeBoughtIssues(List<IssuePurchase> userBoughtIssues) {
        if (magazineIssuesAdapter == null) return;
        magazineIssuesAdapter.setBoughtIssues(userBoughtIssues);
    }

    @Override
    public void changeItemsMagazineStatus(int magazinesPosition, List<MagazineStatus> magazineStatusesToMainView) {
        if (magazineIssuesAdapter == null) return;
        magazineIssuesAdapter.updateItem(magazinesPosition, magazineStatusesToMainView);
    }

    @Override
    public void changeItemsBoughtStatus(int magazinesPosition, List<IssuePurchase> userBoughtIssues) {
        if (magazineIssuesAdapter == null) return;
        magazineIssuesAdapter.updateBoughtItem(magazinesPosition, userBoughtIssues);
    }

    @Override
    public void setSub(boolean isSubOn) {
        if (magazineIssuesAdapter == null) return;
        magazineIssuesAdapter.setSubOn(isSubOn);
    }

    private void changeRecyclerViewState(List<ShopIssue> shopIssues) {
        // The first list swaps the loading spinner for the grid. Later calls skip this because the
        // grid is already shown.
        if (!magazinesRecyclerView.isShown()) {
            changeVisibility(recyclerProgressBar, false);
            changeVisibility(magazinesRecyclerView, true);
        }

        // A saved scroll position is restored once. Any other list change scrolls smoothly to the
        // first item, so a new filter or sorting starts at the beginning.
        if (recyclerState != null) {
            magazinesRecyclerView.getLayoutManager().onRestoreInstanceState(recyclerState);
            recyclerState = null;
        } else {
            magazinesRecyclerView.getLayoutManager().smoothScrollToPosition(magazinesRecyclerView, new RecyclerView.State(), 0);
        }

        // Nested scrolling is turned off for a null or empty list and back on once items exist. It
        // is changed only when the current setting differs.
        if ((shopIssues == null || shopIssues.size() == 0)
                && magazinesRecyclerView.isNestedScrollingEnabled()) {
            magazinesRecyclerView.setNestedScrollingEnabled(false);
        } else if (shopIssues != null && shopIssues.size() > 0 && !magazinesRecyclerView.isNestedScrollingEnabled()) {
            magazinesRecyclerView.setNestedScrollingEnabled(true);
        }
    }

    @Override
    public void setFacebookInfo(final Intent appIntent, final Intent websiteIntent) {
        // Each social icon stays hidden until the presenter supplies its intents. A tap then tries
        // the app intent first and the website intent second.
        ImageView socialImageView = findViewById(R.id.facebook2);
        setSocialMediaVisible(socialImageView);
        socialImageView.setOnClickListener(v -> openWebsite(appIntent, websiteIntent));
    }

    @Override
    public void setTwitterInfo(final Intent appIntent, final Intent websiteIntent) {
        ImageView socialImageView = findViewById(R.id.twitter);
        setSocialMediaVisible(socialImageView);
        socialImageView.setOnClickListener(v -> openWebsite(appIntent, websiteIntent));
    }

    @Override
    public void setInstagramInfo(final Intent appIntent, final Intent websiteIntent) {
        ImageView socialImageView = findViewById(R.id.instagram);
        setSocialMediaVisible(socialImageView);
        socialImageView.setOnClickListener(v -> openWebsite(appIntent, websiteIntent));
    }

    @Override
    public void setWebsiteInfo(final Intent websiteIntent) {
        ImageView socialImageView = findViewById(R.id.website);
        setSocialMediaVisible(socialImageView);
        socialImageView.setOnClickListener(v -> openWebsite(websiteIntent));
    }

    private boolean resolveIntent(Intent appIntent) {
        return appIntent.resolveActivity(getPackageManager()) != null;
    }

    @Override
    public void openWebsite(Intent websiteIntent) {
        // The single intent is passed as the app intent with no fallback, so a failure goes
        // straight to the "no app" toast.
        openWebsite(websiteIntent, null);
    }

    private void openWebsite(Intent appIntent, Intent websiteIntent) {
        // Order of attempts: app intent, then website intent if one was given and something
        // resolves it, then a toast.
        if (resolveIntent(appIntent)) {
            startIntent(appIntent);
        } else if (websiteIntent != null && resolveIntent(websiteIntent)) {
            startIntent(websiteIntent);
        } else {
            showToast(R.string.no_app_installed);
        }
    }

    @Override
    public void startIntent(Intent intentToOpen) {
        // View intents open through a Custom Tab when InternetUtils allows it, or otherwise
        // through a link intent rebuilt from the data string. Any other action is started
        // unchanged.
        if (intentToOpen.getAction().equals(Intent.ACTION_VIEW)) {
            if (InternetUtils.shouldOpenViaCustomTabs(this)) {
                InternetUtils.openLinkViaCustomTabs(intentToOpen.getData(), this);
            } else {
                startActivity(InternetUtils.getLinkIntent(intentToOpen.getDataString()));
            }
        } else {
            startActivity(intentToOpen);
        }
    }

    private void setSocialMediaVisible(ImageView socialMediaImageView) {
        changeVisibility(socialMediaImageView, true);
    }

    @Override
    public void setStaticDrawersPanel(String drawersText) {
        setDrawerBasics();
        ScrollView scrollView = findViewById(R.id.news_header_about_scrollview);
        TextView aboutNewHeaderTextView = findViewById(R.id.news_header_about);

        // A null text is swapped for an empty string before it is handed to Markwon.
        if(drawersText == null) drawersText = "";

        markwon.setMarkdown(aboutNewHeaderTextView, drawersText);
        changeVisibility(scrollView, true);
    }

    @Override
    public void setEmptyPanel() {
        setDrawerBasics();
    }

    @Override
    public void setSocialMediaPanel(PanelTypes panelType, String url, String apiPageToken) {
        setDrawerBasics();
        panelWebView = findViewById(R.id.news_header_webview);
        WebViewClient webViewClient = new PanelWebViewClient(this);
        // JavaScript is turned on for the embedded HTML panel. Remote WebView debugging is enabled
        // only on debuggable builds from KitKat on.
        panelWebView.getSettings().setJavaScriptEnabled(true);
        panelWebView.setWebViewClient(webViewClient);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)))
            WebView.setWebContentsDebuggingEnabled(true);
        // Window height and drawer width are passed only to the Facebook HTML. The Twitter HTML
        // receives just the URL and token.
        float height = DesignUtils.getWindowHeight(this);
        float width = DesignUtils.convertDpToPixel(getResources().getDimension(R.dimen.drawer_width),
                this);
        // Only FACEBOOK and TWITTER load content. For any other panel type the web view is still
        // made visible but nothing is loaded.
        switch (panelType) {
            case FACEBOOK:
                // The base URL sets the origin the inline HTML runs under, so its relative and
                // same-site requests resolve against that site.
                panelWebView.loadDataWithBaseURL("https://facebook.com",
                        WebViewUtils.getHtml(getString(R.string.facebook_source), url,
                                apiPageToken, (int) width, (int) height),
                        "text/html", "utf-8", null);
                break;
            case TWITTER:
                panelWebView.loadDataWithBaseURL("https://twitter.com",
                        WebViewUtils.getHtml(getString(R.string.twitter_source), url,
                                apiPageToken),
                        "text/html", "utf-8", null);
                break;
        }

        changeVisibility(panelWebView, true);
        panelWebView.setOnTouchListener(new OnTouchPanelListener(drawer));
        // Reopens the drawer after recreation if it was open. Its scroll offset is applied later,
        // once the page has finished loading.
        if(wasDrawerOpened) drawer.openDrawer(GravityCompat.START);

    }

    @Override
    public void onWebViewFinishedLoading() {
        // Callback from the panel's web view client. The saved offset is applied once and then
        // cleared, so later reloads start at the top.
        if (webviewScroll != 0) {
            panelWebView.scrollTo(0, webviewScroll);
            webviewScroll = 0;
        }
    }

    private void setDrawerBasics() {
        View supportButton = findViewById(R.id.support);
        // Opens the support dialog in normal mode. openSupportDialogWithRestoreMode opens it in
        // restore mode instead.
        supportButton.setOnClickListener(v -> openSupportDialogWithProperMode(false));
        if (mainPresenter.showPresspadLogo()) {
            Group poweredByGroup = findViewById(R.id.powered_by_presspad);
            poweredByGroup.setVisibility(View.VISIBLE);
            // A constraint Group controls only the visibility of its members. Clicks must be
            // attached to each referenced view, so the loop resolves every id.
            int[] poweredByIds = poweredByGroup.getReferencedIds();
            for (int poweredById : poweredByIds) {
                View poweredByView = findViewById(poweredById);
                poweredByView.setOnClickListener(v -> openWebsite(mainPresenter.getPresspadWebsite()));
            }
        }
    }

    private final View.OnClickListener navigationOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A tap on the navigation icon does one of three things: it closes an open drawer,
            // acts as back while details are shown, or opens the drawer.
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else if (isHomeAsUp) {
                onBackPressed();
            } else {
                drawer.openDrawer(GravityCompat.START);
            }
        }
    };

    @Override
    public void openSupportDialogWithRestoreMode() {
        openSupportDialogWithProperMode(true);
    }

    private void openSupportDialogWithProperMode(boolean isRestoreMode) {
        if (getCachedFragmentManager().findFragmentByTag(SupportDialogFragment.SUPPORT_TAG) == null) {
            showDialogFragment(SupportDialogFragment.newInstance(isRestoreMode),
                    SupportDialogFragment.SUPPORT_TAG);
        }
    }

    @Override
    public void showRestorePurchaseProgressBarDialog(int message) {
        // `message` is a string resource id, passed through to the dialog.
        if (getCachedFragmentManager().findFragmentByTag(RestorePurchaseProgressBarDialogFragment.RESTORING_PURCHASES_TAG) == null) {
            showDialogFragment(RestorePurchaseProgressBarDialogFragment.newInstance(message),
                    RestorePurchaseProgressBarDialogFragment.RESTORING_PURCHASES_TAG);
        }
    }

    @Override
    public void dismissRestorePurchaseProgressBarDialog() {
        RestorePurchaseProgressBarDialogFragment restorePurchaseProgressBarDialogFragment =
                (RestorePurchaseProgressBarDialogFragment)
                getCachedFragmentManager().findFragmentByTag(RestorePurchaseProgressBarDialogFragment.RESTORING_PURCHASES_TAG);
        if (restorePurchaseProgressBarDialogFragment != null) {
            // Removed at once, so a progress dialog asked for right after (the promocode's) can show.
            restorePurchaseProgressBarDialogFragment.dismissNow();
        }
    }

    @Override
    public void showSubscriptionButton(List<StoreSubscription> subscriptions) {
        changeVisibility(subscriptionTextView, true);
        changeVisibility(newsLineHeader, true);
        subscriptionTextView.setOnClickListener(v -> openSubscriptionDialog(subscriptions));
        // The navigation view is asked to lay out again, so it measures the button and header that
        // have just become visible.
        findViewById(R.id.drawer_navigation_view).requestLayout();
    }

    private void openSubscriptionDialog(List<StoreSubscription> subscriptions) {
        if (getCachedFragmentManager().findFragmentByTag(SubscriptionDialogFragment.SUBS_TAG) == null) {
            showDialogFragment(SubscriptionDialogFragment.newInstance(subscriptions),
                    SubscriptionDialogFragment.SUBS_TAG);
        }
    }

    @Override
    public void showToast(int message) {
        showToast(getString(message));
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showSnackBar(int message) {
        // The snackbar is anchored to the activity's root content view.
        Snackbar.make(findViewById(android.R.id.content), getStringFromResource(message), Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Hidden views use GONE rather than INVISIBLE, so they take no space in the layout.
     */
    public void changeVisibility(View view, boolean makeVisible) {
        if (makeVisible) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public String getStringFromResource(int resource) {
        return getResources().getString(resource);
    }

    @Override
    public void showAlertWithRefreshOrSupportButton(String messageToShow, String title, boolean refresh) {
        // Builds a blocking error alert. Cancel finishes the activity. The neutral button either
        // reruns the presenter's launch checks, when `refresh` is true, or sends a support email
        // and then finishes.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(messageToShow);
        builder.setTitle(title);
        builder.setNegativeButton(R.string.pp_cancel, (dialog, which) -> {
            dialog.cancel();
            closeActivity();
        });
        if (refresh) {
            builder.setNeutralButton(R.string.pp_refresh, (dialog, which) -> {
                dialog.cancel();
                mainPresenter.checkLaunchRequirements();
            });
        } else {
            builder.setNeutralButton(R.string.support, (dialog, which) -> {
                dialog.cancel();
                sendSupportEmail();
                closeActivity();
            });
        }
        // Not cancelable, so back or an outside tap cannot dismiss it; the user has to pick a
        // button.
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void showAlertWithRefreshOrSupportButton(String messageToShow, int title, boolean refresh) {
        showAlertWithRefreshOrSupportButton(messageToShow, getStringFromResource(title), refresh);
    }

    @Override
    public void showAlert(int messageToShow, int title, boolean refresh) {
        showAlertWithRefreshOrSupportButton(getStringFromResource(messageToShow), getStringFromResource(title), refresh);
    }

    @Override
    public void showNoAvailableMagazineAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.magazine_no_longer_available);
        // The only button closes the activity, because the store cannot be used in this state.
        builder.setPositiveButton(R.string.cancel, (dialog, which) -> {
            dialog.cancel();
            closeActivity();
        });
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    protected void onRestart() {
        // The presenter is notified before the framework's restart handling runs.
        mainPresenter.onRestart();
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in setBasicComponents. The presenter is then told the
        // activity is going away.
        unregisterReceiver(uiBroadcastReceiver);
        mainPresenter.onDestroy();
        super.onDestroy();
    }

    private void closeActivity() {
        finish();
    }

    @Override
    public boolean isArticleNew(String publishedAt) {
        return mainPresenter.isArticleNew(publishedAt);
    }

    @Override
    public void onIssueClick(String id, final ImageView magazineCover, final int magazinePosition) {
        // The details fragment is added on top of the grid in `fragment_place`. The tag lets the
        // other methods find it, and the back-stack entry lets back remove it.
        Fragment detailsFragment = DetailsFragment.newInstance(id, magazinePosition);
        FragmentTransaction transaction = getCachedFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_place, detailsFragment, DetailsFragment.DETAILS_FRAGMENT_TAG);
        transaction.setCustomAnimations(R.anim.fade_in, 0, 0, 0);
        transaction.show(detailsFragment);
        transaction.addToBackStack("transactione");
        transaction.commit();
    }

    private void showDrawersArrowAnimation() {
        final ValueAnimator valueAnimator;
        // Feeding slide offsets to the toggle morphs its icon: 0 to 1 turns the hamburger into an
        // arrow when entering details, and 1 to 0 turns it back. The animation runs for 400 ms and
        // decelerates.
        if(isHomeAsUp) {
            valueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        } else {
            valueAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
        }

        valueAnimator.addUpdateListener(animation -> {
            float slideOffset = (Float) animation.getAnimatedValue();
            actionBarDrawerToggle.onDrawerSlide(drawer, slideOffset);
        });

        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.setDuration(400);
        valueAnimator.start();
    }

    @Override
    public void changeToolbar(boolean areWeInDetailsFragment) {
        // The buttons are looked up lazily, because this can run before their fields have been
        // set.
        setDeleteButton();
        setFilterButton();
        setShareButton();
        isHomeAsUp = areWeInDetailsFragment;
        // Entering details disables and hides the filter button, locks the drawer closed and
        // animates the arrow in.
        if (areWeInDetailsFragment) {
            TransitionManager.beginDelayedTransition(toolbar, new Fade());
            filterButton.setEnabled(false);
            changeVisibility(filterButton, false);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            showDrawersArrowAnimation();
        } else {
            // Leaving details restores the app title. The title text is excluded from the fade so
            // it changes at once, while the filter button returns and the share and delete buttons
            // are hidden.
            setMainToolbarTitle();
            TransitionManager.beginDelayedTransition(
                    toolbar,
                    new Fade().excludeChildren(detailsTitle, true)
            );
            filterButton.setEnabled(true);
            deleteButton.setEnabled(false);
            changeVisibility(filterButton, true);
            changeVisibility(shareButton,false);
            changeVisibility(deleteButton, false);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            showDrawersArrowAnimation();
        }
    }

    private void setShareButton() {
        if (shareButton == null) {
            shareButton = findViewById(R.id.share_button);
        }
    }

    private void setFilterButton() {
         if(filterButton == null) {
             filterButton = findViewById(R.id.filter_button);
         }
    }

    @Override
    public void setToolbarTitle(String toolbarTitle) {
        // Looks the title view up if needed before writing to it, then makes it visible.
        setToolbarTitleTextView();
        detailsTitle.setText(toolbarTitle);
        changeVisibility(detailsTitle, true);
    }

    private void setToolbarTitleTextView() {
        if (detailsTitle == null) {
            detailsTitle = findViewById(R.id.detail_title_toolbar);
        }
    }

    private void setDeleteButton() {
        if (deleteButton == null) {
            deleteButton = findViewById(R.id.delete_button);
        }
    }

    @Override
    public void changeIssuesRecyclerViewPosition(int magazinePosition) {
        // Jumps to the position without animation, for example to keep the grid aligned with the
        // issue opened in details.
        magazinesRecyclerView.scrollToPosition(magazinePosition);
    }

    @Override
    public void updateDetailsFragment(String id) {
        // The download-finished refresh is forwarded only when the details fragment is attached.
        // The overload below forwards progress the same way.
        DetailsFragment detailsFragment = (DetailsFragment)
                getCachedFragmentManager().findFragmentByTag(DetailsFragment.DETAILS_FRAGMENT_TAG);
        if (detailsFragment != null) {
            detailsFragment.refreshAfterDownload(id);
        }
    }

    @Override
    public void observeDownloadProgress(long downloadTaskId, String issueId) {
        mainPresenter.observeDownloadProgress(downloadTaskId, issueId);
    }

    @Override
    public void updateDetailsFragment(String id, int progress) {
        DetailsFragment detailsFragment = (DetailsFragment)
                getCachedFragmentManager().findFragmentByTag(DetailsFragment.DETAILS_FRAGMENT_TAG);
        if (detailsFragment != null) {
            detailsFragment.refreshDuringDownload(id, progress);
        }
    }

    @Override
    public void buyIssue(String issueIdForGoogle) {
        mainPresenter.buyIssue(issueIdForGoogle);
    }

    @Override
    public void showSubsDialog() {
        // Runs only after showSubscriptionButton has made the button visible and given it a
        // listener. Clicking it reuses that listener and its subscription list.
        if (subscriptionTextView != null && subscriptionTextView.getVisibility() == View.VISIBLE) {
            subscriptionTextView.callOnClick();
        }
    }

    @Override
    public void onIssueLongClick(String issueId, final String title, final boolean isPdfExisting) {
        showDeleteFragment(issueId, title, isPdfExisting);
    }

    @Override
    public void showDeleteFragment(String issueId, String issueTitle, boolean isPdfExisting) {
        if (getCachedFragmentManager()
                .findFragmentByTag(DeleteIssueDialogFragment.DELETE_TAG) == null) {
            showDialogFragment(
                    DeleteIssueDialogFragment.newInstance(issueId, issueTitle, isPdfExisting),
                    DeleteIssueDialogFragment.DELETE_TAG
            );
        }
    }

    private void showDialogFragment(Fragment fragment, String fragmentTag) {
        // commitAllowingStateLoss lets a dialog be added even after state has been saved. In that
        // case the dialog is not restored if the activity is recreated.
        FragmentTransaction fragmentTransaction = getCachedFragmentManager().beginTransaction();
        fragmentTransaction.add(fragment, fragmentTag).commitAllowingStateLoss();
    }

    @Override
    public void openPdfActivity(String pathFile, String id) {
        // Hands the PDF path and issue id to the reader activity as extras.
        final Intent intent = new Intent(this, PdfActivity.class);
        intent.putExtra(PdfActivity.PATH_FILE_EXTRA, pathFile);
        intent.putExtra(PdfActivity.ID_EXTRA, id);
        startActivity(intent);
    }

    private FragmentManager getCachedFragmentManager() {
        // Fetched once and reused by every fragment lookup and transaction here.
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        return fragmentManager;
    }

    @Override
    public NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mainPresenter.onStop();
    }

    @Override
    public void onDetachedFromWindow() {
        // The panel web view is torn down when the window detaches. Its child views are removed
        // before it is destroyed.
        if (panelWebView != null) {
            panelWebView.removeAllViews();
            panelWebView.destroy();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void changeMagazinesFiltering(FilterOptions filterOptions, SortingOptions sortingOptions) {
        mainPresenter.changeMagazinesFiltering(filterOptions, sortingOptions);
    }

    @Override
    public void buyOrChangeTheSubscription(String tag) {
        mainPresenter.buySubscription(tag);
    }

    @Override
    public void restorePurchasesOnUserDemand() {
        mainPresenter.restorePurchasesOnUserDemand();
    }

    @Override
    public void sendSupportEmail() {
        Intent emailIntent = mainPresenter.getEmailIntent();
        if (resolveIntent(emailIntent)) {
            startIntent(emailIntent);
        } else {
            showToast(R.string.no_mail);
        }
    }

    @Override
    public void removeDetailsFragment() {
        if(isDetailsFragmentVisible()) {
            // The toolbar is switched back to the main state first, then the tagged details
            // fragment is removed.
            changeToolbar(false);

            getCachedFragmentManager().beginTransaction()
                    .remove(getCachedFragmentManager()
                            .findFragmentByTag(DetailsFragment.DETAILS_FRAGMENT_TAG)).commit();
        }
    }

    @Override
    public void registerAmazonPaymentsListener(PurchasingListener purchasingListener) {
        // Registers the presenter's listener with the Amazon in-app purchasing service, using this
        // activity as context.
        PurchasingService.registerListener(this, purchasingListener);
    }

    @Override
    public void showToastAfterDownload(int downloadStatus, String magazineTitle) {
        String text;
        // A status of 0 picks the "interrupted" text and any other value picks "completed". The
        // magazine title is formatted into the chosen string.
        if(downloadStatus == 0) {
            text = String.format(getStringFromResource(R.string.download_interrupted), magazineTitle);
        } else {
            text = String.format(getStringFromResource(R.string.download_completed), magazineTitle);
        }
        showToast(text);
    }

    @Override
    public Context getPresenterContext() {
        return this;
    }

    /**
     * A non-static inner class, so it can reach mainPresenter. It forwards each matching
     * broadcast's extras unchanged.
     */
    public class UIBroadcastReceiver extends BroadcastReceiver {
        public static final String BROADCAST_ACTION_UPDATE_UI = "com.welnebex.digitalpublishingguide.UPDATE_UI";
        public static final String ID = "id";
        public static final String STATUS = "status";
        public static final String TITLE = "title";

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // Broadcasts without extras are ignored. Absent keys read as null for the strings and
            // 0 for the status.
            if (extras == null) return;
            mainPresenter.onUIBroadcastReceive(
                    extras.getString(ID),
                    extras.getInt(STATUS),
                    extras.getString(TITLE)
            );
        }

        /**
         * Matches only the UI-update action, which is the action used when registering in
         * setBasicComponents.
         */
        IntentFilter getIntentFilter() {
            return new IntentFilter(BROADCAST_ACTION_UPDATE_UI);
        }
    }

}
