/*
 * Runs the detail screen for one magazine issue as the passive view of a presenter. onCreateView
 * inflates the layout, finds the views, adds a horizontal-fling detector and builds a
 * DetailsPresenter over a repository made of the Room DAO, a connection helper and shared
 * preferences, then hands it the saved state and arguments. The presenter then drives the screen
 * through the DetailsView callbacks: title, price, markdown description, cover, the action-button
 * row, arrows, delete button and progress. User actions go back to the presenter, while toolbar,
 * dialogs, purchase, PDF opening and download observing are passed to the hosting activity's
 * FragmentListener. Permission results reach the presenter through a PublishSubject that is
 * created lazily.
 */
package com.welnebex.digitalpublishingguide.details;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.welnebex.digitalpublishingguide.R;
import com.welnebex.digitalpublishingguide.customviews.DetailButtonView;
import com.welnebex.digitalpublishingguide.customviews.DetailButtons;
import com.welnebex.digitalpublishingguide.helpers.SharedPreferencesHelper;
import com.welnebex.digitalpublishingguide.helpers.api.PressPadConnectionHelper;
import com.welnebex.digitalpublishingguide.helpers.images.GlideImageLoader;
import com.welnebex.digitalpublishingguide.helpers.repository.RepositoryContainer;
import com.welnebex.digitalpublishingguide.helpers.room.JengaRoomDatabase;
import com.welnebex.digitalpublishingguide.model.addons.MagazineStatus;
import com.welnebex.digitalpublishingguide.utils.UrlUtils;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.Markwon;
import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.core.MarkwonTheme;
import io.noties.markwon.ext.strikethrough.StrikethroughPlugin;
import io.noties.markwon.html.HtmlPlugin;
import io.noties.markwon.linkify.LinkifyPlugin;
import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.List;

public class DetailsFragment extends Fragment implements DetailsView {

    public static final String DETAILS_FRAGMENT_TAG = "detailsFragment";

    /**
     * Key for the issue id. It is used both in the arguments from newInstance and in
     * onSaveInstanceState, so the presenter can read either bundle with the same keys.
     */
    public static String ID = "id";
    public static String POSITION = "position";
    public static String FREE = "FREE";
    private View rootView;
    private ImageView coverImageView;
    private ProgressBar progressBar;
    private DetailButtonView detailButtonView;
    private ImageButton leftArrow;
    private ImageButton rightArrow;
    private ScrollView detailsScrollView;
    private TextView detailsTextView;
    private DetailsPresenter detailsPresenter;
    private FragmentListener listener;
    private Markwon markwon;
    private ImageButton deleteButton;
    /**
     * Cover size in pixels. Zero means it has not been computed yet; the first setMagazineInfo
     * call fills it, and later issues reuse it for their image URLs.
     */
    private int coverDimen = 0;
    private TextView issueTitle;
    private ImageView buyIcon;
    private ImageButton shareButton;
    private TextView subsButton;
    private ProgressBar coverProgressBar;
    /**
     * Created on first request by getPermissionPublishSubject, and fed by
     * onRequestPermissionsResult.
     */
    private PublishSubject<PermissionResponse> permissionPublishSubject;


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Undoes the changeToolbar(true) call that onCreateView makes.
        listener.changeToolbar(false);

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The hosting activity must implement FragmentListener, otherwise this cast throws
        // ClassCastException while the fragment is being attached.
        listener = (FragmentListener) context;
    }

    public static DetailsFragment newInstance(String id, int position) {

        DetailsFragment detailsFragment = new DetailsFragment();
        Bundle args = new Bundle();
        args.putString(ID, id);
        args.putInt(POSITION, position);
        detailsFragment.setArguments(args);
        return detailsFragment;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Saves the presenter's current id and position rather than the original arguments, so
        // after swiping to another issue a recreated fragment reopens the issue that was on
        // screen.
        outState.putString(ID, detailsPresenter.getId());
        outState.putInt(POSITION, detailsPresenter.getPositionInIssuesList());
        super.onSaveInstanceState(outState);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listener.changeToolbar(true);
        // Holds the enter transition until setMagazineInfo has bound the data and calls
        // startPostponedEnterTransition.
        postponeEnterTransition();
        rootView = inflater.inflate(R.layout.fragment_detail, container, false);
        // The fling handler reads detailsPresenter only when a fling happens, so setting it up
        // before the presenter exists is fine.
        setGestureDetector();
        findViews();
        detailsPresenter = new DetailsPresenter(this,
                new RepositoryContainer(
                        JengaRoomDatabase.getDatabase(getActivity().getApplicationContext()).jengaDao(),
                        new PressPadConnectionHelper(), new SharedPreferencesHelper(getActivity())));
        // The presenter receives both bundles and decides which one supplies the id and position.
        detailsPresenter.onDetailsFragmentCreated(savedInstanceState, getArguments());
        // Renders issue descriptions. It autolinks plain URLs, supports strikethrough, applies a
        // theme, turns off the HTML plugin's default tag handlers, and sends link taps to the
        // custom resolver below.
        markwon = Markwon.builder(getActivity().getApplicationContext())
                .usePlugin(LinkifyPlugin.create())
                .usePlugin(StrikethroughPlugin.create())
                .usePlugin(new AbstractMarkwonPlugin() {
                    @Override
                    public void configureTheme(@NonNull MarkwonTheme.Builder builder) {
                        // Multipliers apply to headings h1 to h6: the first three are scaled to
                        // 1.7, 1.5 and 1.3, and h4 to h6 stay at 1.0.
                        builder
                                .headingTextSizeMultipliers(new float[]{1.7f, 1.5f, 1.3f, 1.0f, 1.0f, 1.0f})
                                .thematicBreakHeight(2)
                                .bulletWidth(10);
                    }
                })
                .usePlugin(HtmlPlugin.create(new HtmlPlugin.HtmlConfigure() {
                    @Override
                    public void configureHtml(@NonNull HtmlPlugin plugin) {
                        plugin.excludeDefaults(true);
                    }
                }))
                .usePlugin(new AbstractMarkwonPlugin() {
                    @Override
                    public void configureConfiguration(@NonNull MarkwonConfiguration.Builder builder) {
                        // Links that URLUtil accepts as valid open in a Custom Tab with a
                        // primary-coloured toolbar, and fall back to an ACTION_VIEW intent if that
                        // launch throws. Any other link goes straight to ACTION_VIEW. When no
                        // activity can handle the intent, only a warning is logged.
                        builder.linkResolver((v, link) -> {
                            Context context = getContext();
                            Uri uri = Uri.parse(link);
                            if (URLUtil.isValidUrl(link)) {
                                try {
                                    final CustomTabsIntent intent = new CustomTabsIntent.Builder()
                                            .setShowTitle(true)
                                            .setToolbarColor(ContextCompat.getColor(context, R.color.primary))
                                            .build();
                                    intent.launchUrl(context, uri);
                                } catch (Exception ignored) {
                                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                                    // Checking resolveActivity first keeps startActivity from
                                    // throwing ActivityNotFoundException when no app can handle
                                    // the URI.
                                    if (i.resolveActivity(context.getPackageManager()) != null)
                                        context.startActivity(i);
                                    else
                                        Log.w("markwon", "No activity found for URI: " + uri);


                                }


                            } else {
                                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                                if (i.resolveActivity(context.getPackageManager()) != null)
                                    context.startActivity(i);
                                else
                                    Log.w("markwon", "No activity found for URI: " + uri);

                            }

                        });
                    }
                })
                .build();
        return rootView;
    }


    private void findViews() {
        coverImageView = rootView.findViewById(R.id.detail_cover);
        progressBar = rootView.findViewById(R.id.progress_bar_detail);
        detailButtonView = rootView.findViewById(R.id.details_button_view_fragment);
        leftArrow = rootView.findViewById(R.id.details_left_arrow);
        rightArrow = rootView.findViewById(R.id.details_right_arrow);
        detailsScrollView = rootView.findViewById(R.id.scrollView2);
        detailsTextView = rootView.findViewById(R.id.detail_details_textview);
        issueTitle = rootView.findViewById(R.id.issue_title);
        buyIcon = rootView.findViewById(R.id.buy_icon);
        subsButton = rootView.findViewById(R.id.detail_subscribe_button);
        coverProgressBar = rootView.findViewById(R.id.magazine_load_progress_bar);
        subsButton.setOnClickListener(v -> listener.showSubsDialog());
    }

    private void setGestureDetector() {
        // onDown must return true. Otherwise the detector stops following the gesture and onFling
        // never fires.
        GestureDetectorCompat gestureDetector = new GestureDetectorCompat(getActivity(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        return true;
                    }


                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        float x1 = e1.getX();
                        float x2 = e2.getX();
                        // Only horizontal distance counts, and it must exceed 100 px. A finger
                        // moving from x=400 to x=250 (150) shows the next issue; from 250 to 400
                        // it shows the previous one; a move of 80 px does nothing. Vertical
                        // movement and velocity are ignored.
                        if (x1 - x2 > 100) {
                            detailsPresenter.changeToNextMagazine();
                        } else if (x2 - x1 > 100) {
                            detailsPresenter.changeToPreviousMagazine();
                        }
                        return true;
                    }
                }
        );
        // The touch listener returns the detector's result, so because onDown returns true the
        // root view consumes the touches that reach it.
        rootView.setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));
    }

    @Override
    public void showDeleteAlert(String id, String publicationName, boolean isFullyDownloaded) {
        listener.showDeleteFragment(id, publicationName, isFullyDownloaded);
    }


    @Override
    public void setDeleteButton(boolean showDeleteResource) {
        // The delete button lives in the activity's layout. It is looked up and given its click
        // listener only once; later calls just change its enabled state and visibility.
        if (deleteButton == null) {
            deleteButton = getActivity().findViewById(R.id.delete_button);
            deleteButton.setOnClickListener(v -> detailsPresenter.onDeleteButtonClick());
        }
        deleteButton.setEnabled(showDeleteResource);
        // Uses GONE rather than changeVisibility's INVISIBLE, so a hidden delete button takes up
        // no space.
        if (showDeleteResource) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void setMagazineInfo(String headerTitle, String coverUrl, int magazinePriceInt, boolean showDescription, String magazineDescription) {
        // Turns the price string resource id into text, then delegates to the String overload.
        setMagazineInfo(headerTitle, coverUrl, getStringFromResource(magazinePriceInt), showDescription, magazineDescription);
    }

    @Override
    public void setMagazineInfo(String headerTitle, String coverUrl, String magazinePrice, boolean showDescription, String magazineDescription) {
        // The toolbar title is cleared because the issue title is shown in issueTitle instead.
        listener.setToolbarTitle("");

        issueTitle.setText(headerTitle);
        issueTitle.setVisibility(View.VISIBLE);
        ((TextView) rootView.findViewById(R.id.detail_issue_price)).setText(magazinePrice);

        // When there is no description, the text view keeps the GONE state that cleanFragment gave
        // it.
        if (showDescription) {
            markwon.setMarkdown(detailsTextView, magazineDescription);
            detailsTextView.setVisibility(View.VISIBLE);
        }
        changeVisibility(detailsScrollView, true);
        if (coverDimen == 0) {
            // The isLandscape bool resource picks the size: the width dimension in landscape, the
            // height dimension in portrait. It is read only once, because coverDimen stays
            // non-zero afterwards.
            boolean isLandscape = getActivity().getResources().getBoolean(R.bool.isLandscape); //if the device is in landscape, configure for large screen, else, configure for smaller screen.
            if (isLandscape) {
                coverDimen = (int) getActivity().getResources().getDimension(R.dimen.details_cover_width);
            } else {
                coverDimen = (int) getActivity().getResources().getDimension(R.dimen.details_cover_height);
            }
        }
        loadImageCover(coverUrl);
        // The shared link always uses the portrait image URL, whatever the current orientation.
        setShareButton(headerTitle, UrlUtils.getImageUrlForDetailPortrait(coverUrl, coverDimen));

        // Releases the transition that was postponed in onCreateView or onPause.
        startPostponedEnterTransition();
    }

    /**
     * Builds the landscape or portrait cover URL sized by coverDimen and shows the spinner until
     * Glide reports success or failure. Both callbacks return false, so Glide still sets the
     * resource, or its failure handling, on the view itself.
     */
    private void loadImageCover(String coverUrl) {
        boolean isLandscape = getActivity().getResources().getBoolean(R.bool.isLandscape);
        String url;
        if (isLandscape) {
            url = UrlUtils.getImageUrlForDetailLandscape(coverUrl, coverDimen);
        } else {
            url = UrlUtils.getImageUrlForDetailPortrait(coverUrl, coverDimen);
        }
        coverProgressBar.setVisibility(View.VISIBLE);
        new GlideImageLoader().loadImageWithListener(coverImageView, url, new RequestListener() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                coverProgressBar.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                coverProgressBar.setVisibility(View.GONE);
                return false;
            }
        });
    }

    private void setShareButton(String issueTitle, String coverUrl) {
        // The share button is in the activity's layout and is looked up and shown only once. Its
        // listener is replaced on every call, so it always shares the issue currently shown.
        if (shareButton == null) {
            shareButton = getActivity().findViewById(R.id.share_button);
            changeVisibility(shareButton, true);
        }
        shareButton.setOnClickListener(view -> sendShareIntent(issueTitle, coverUrl));

    }

    private void sendShareIntent(String issueTitle, String coverUrl) {
        // A click can arrive after the fragment is detached. In that case getContext returns null
        // and nothing is sent.
        if (getContext() != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, getShareIntentText(issueTitle, detailsPresenter.isWhiteLabel(), detailsPresenter.getAppStoreLink()));
            shareIntent.setType("text/plain");
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_with)));

        }
    }

    /**
     * Builds the text to be shared when the user clicks on the share button
     *
     * @param issueTitle   the title of the issue
     * @param isWhiteLabel is this version whiteLabeled?
     * @param appStoreLink a link to the app on the store
     * @return the text to be shared
     */
    private String getShareIntentText(String issueTitle, boolean isWhiteLabel, String appStoreLink) {
        String appTitle = getStringFromResource(R.string.app_name);

        // The format gets five arguments in order: app name, issue title, share-via text, store
        // link and hashtag. In white-label builds the share-via and hashtag slots get empty
        // strings.
        return String.format(getString(R.string.share_intent_text_format),
                appTitle,
                issueTitle,
                isWhiteLabel ? "" : getString(R.string.share_via_presspad),
                appStoreLink,
                !isWhiteLabel ? getString(R.string.share_hashtag) : "");
    }

    @Override
    public void setProgressBarDownloadProgress(int progress) {
        progressBar.setProgress(progress);
    }


    @Override
    public void cleanFragment() {
        // Resets the screen before another issue is loaded. The title stays INVISIBLE so it keeps
        // its space, the description and subscribe button are GONE, and the scroll view returns to
        // the top before being hidden. setMagazineInfo and enableSubButton show them again.
        subsButton.setVisibility(View.GONE);
        issueTitle.setVisibility(View.INVISIBLE);
        detailsTextView.setVisibility(View.GONE);
        detailsScrollView.scrollTo(0,0);
        changeVisibility(detailsScrollView, false);
    }

    @Override
    public void cleanButtons() {
        // After clearing, button indices start again at 0 in the order the add*Button methods are
        // called. enableButton and setButtonInactiveColor rely on this order.
        detailButtonView.removeAllViews();
    }

    @Override
    public void showToast(int rString) {
        listener.showToast(rString);
    }

    @Override
    public void showAlert(int messageToShow, int title, boolean refresh) {
        listener.showAlert(messageToShow, title, refresh);
    }

    @Override
    public void refreshAfterDownload(String id) {
        // Reloads when the finished download belongs to the issue shown. A null id also triggers a
        // reload, and null is what gets passed to loadDetailsInfo.
        if (detailsPresenter.getId().equals(id) || id == null) {
            detailsPresenter.loadDetailsInfo(id);
        }
    }

    /**
     * Not part of DetailsView; the host calls it. Progress updates for other issues are ignored.
     */
    public void refreshDuringDownload(String id, int downloadProgress) {
        if (detailsPresenter.getId().equals(id)) {
            progressBar.setProgress(downloadProgress);
        }
    }

    @Override
    public void setCoverAlpha(float alpha) {
        coverImageView.setAlpha(alpha);
    }

    @Override
    public void openPdfActivity(String pathFile, String id) {
        listener.openPdfActivity(pathFile, id);
    }

    @Override
    public void setProgressBarVisibility(boolean show) {
        // Resetting to 0 whenever visibility changes means a new download starts with an empty
        // bar.
        progressBar.setProgress(0);
        changeVisibility(progressBar, show);
    }

    @Override
    public void setBuyIconVisibility(boolean show) {
        changeVisibility(buyIcon, show);
    }

    @Override
    public void changeStatuses(int positionSelected, List<MagazineStatus> magazinesStatusChanged) {
        listener.changeItemsMagazineStatus(positionSelected, magazinesStatusChanged);
    }

    @Override
    public void setButtonInactiveColor(int position) {
        detailButtonView.getChildAt(position).setBackgroundResource(R.drawable.detail_inactive_button);

    }

    /**
     * Hides with INVISIBLE, so hidden views keep their layout space, unlike the GONE used for the
     * delete and subscribe buttons.
     */
    public void changeVisibility(View view, boolean show) {
        if (show) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public Context getPresenterContext() {
        return getActivity();
    }

    @Override
    public String getStringFromResource(int rString) {
        return getActivity().getResources().getString(rString);
    }

    @Override
    public void invalidateLayout() {
        rootView.invalidate();
    }

    @Override
    public void showArrows(boolean right, boolean left) {
        // Right means next and left means previous, the same directions the fling handler uses.
        setRightArrow(right);
        setLeftArrow(left);
    }

    private void setLeftArrow(boolean left) {
        changeVisibility(leftArrow, left);
        if (left) {
            leftArrow.setOnClickListener(view -> detailsPresenter.changeToPreviousMagazine());
        }
    }

    private void setRightArrow(boolean right) {
        changeVisibility(rightArrow, right);
        if (right) {
            rightArrow.setOnClickListener(view -> detailsPresenter.changeToNextMagazine());
        }

    }

    @Override //buttons functions
    public void addPreviewButton() {
        // Appends the button and takes it as the last child. On click it disables itself so
        // repeated taps are ignored until the presenter calls enableButton with its index.
        View previewButton;
        addNewButton(detailButtonView, DetailButtons.PREVIEW);
        previewButton = getLastButton(detailButtonView);
        previewButton.setOnClickListener(view -> {
                    previewButton.setEnabled(false);
                    detailsPresenter.chooseActionAfterClickingButton(DetailButtons.PREVIEW);
                }
        );
    }
    @Override
    public void addBuyButton(String magazinePrice) {
        View buyButton;
        // Only the buy button passes a price to DetailButtonView; the other buttons pass null
        // through the two-argument addNewButton.
        addNewButton(detailButtonView, DetailButtons.BUY, magazinePrice);
        buyButton = getLastButton(detailButtonView);
        buyButton.setOnClickListener(view -> {
                    buyButton.setEnabled(false);
                    detailsPresenter.chooseActionAfterClickingButton(DetailButtons.BUY);
                }
        );
    }
    @Override
    public void addOpenButton() {
        View openButton;
        addNewButton(detailButtonView, DetailButtons.OPEN);
        openButton = getLastButton(detailButtonView);
        openButton.setOnClickListener(view -> {
                    openButton.setEnabled(false);
                    detailsPresenter.chooseActionAfterClickingButton(DetailButtons.OPEN);
                }
        );
    }
    @Override
    public void addDownloadButton() {
        View downloadButton;
        addNewButton(detailButtonView, DetailButtons.DOWNLOAD);
        downloadButton = getLastButton(detailButtonView);
        downloadButton.setOnClickListener(view -> {
                    downloadButton.setEnabled(false);
                    detailsPresenter.chooseActionAfterClickingButton(DetailButtons.DOWNLOAD);
                }
        );
    }

    @Override
    public void enableSubButton(boolean show) {
        subsButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }


    @Override
    public void enableButton(int buttonIndex) {
        detailButtonView.getChildAt(buttonIndex).setEnabled(true);
    }


    @Override
    public void buyIssue(String id) {
        listener.buyIssue(id);
    }

    private void addNewButton(DetailButtonView detailButtonView, DetailButtons buttonType) {
        detailButtonView.addNewButton(buttonType, getActivity(), null);
    }

    private void addNewButton(DetailButtonView detailButtonView, DetailButtons buttonType, String magazinePrice) {
        detailButtonView.addNewButton(buttonType, getActivity(), magazinePrice);
    }

    private View getLastButton(DetailButtonView detailButtonsLayout) {
        // Assumes that the button just added by addNewButton is the last child of the row.
        return detailButtonsLayout.getChildAt(detailButtonsLayout.getChildCount() - 1);
    }

    @Override
    public Observable<PermissionResponse> getPermissionPublishSubject() {
        // Created on first use, so the presenter's subscription and onRequestPermissionsResult
        // share one subject. A PublishSubject emits only to current subscribers, so any result
        // sent before the presenter subscribes is missed.
        if (permissionPublishSubject == null)
            permissionPublishSubject = PublishSubject.create();
        return permissionPublishSubject;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only the request code and grant results are passed on; the permission names are dropped.
        permissionPublishSubject.onNext(new PermissionResponse(requestCode, grantResults));
    }

    @Override
    public void observeDownloadProgress(long downloadId, String magazineId) {
        listener.observeDownloadProgress(downloadId, magazineId);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Postpones the enter transition again so that the next setMagazineInfo releases it. The
        // host is given the current position, which can differ from the starting one after
        // swiping, to reposition the issues list.
        postponeEnterTransition();
        listener.changeIssuesRecyclerViewPosition(detailsPresenter.getPositionInIssuesList());
    }

    @Override
    public void finishFragment() {
        listener.showToast(R.string.please_try_again);
        listener.removeDetailsFragment();
    }


    @Override
    public void onStop() {
        super.onStop();
        // Lets the presenter react whenever the fragment stops.
        detailsPresenter.onStop();
    }

    @Override
    public void onDestroyView() {
        // The presenter drops its view reference before the fragment's views are destroyed.
        detailsPresenter.clearDetailsView();
        super.onDestroyView();

    }

}
