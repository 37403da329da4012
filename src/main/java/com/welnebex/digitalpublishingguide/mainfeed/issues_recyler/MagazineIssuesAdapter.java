/*
 * Binds ShopIssue items to grid cells using three separate sources: the issue list, the magazine
 * statuses and the bought issues, plus a subscription flag. Statuses and purchases are matched to
 * an issue by id, with a linear search on each bind, so their lists need not follow the issue
 * list's order. A full bind sets the texts and loads the cover. A status or purchase update for
 * one position sends a state payload, so only the progress, marks and cover alpha are redrawn.
 * Clicks read the holder's current position and report the issue id to the listener.
 */
package com.welnebex.digitalpublishingguide.mainfeed.issues_recyler;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.welnebex.digitalpublishingguide.R;
import com.welnebex.digitalpublishingguide.helpers.images.ImageLoaderProvider;
import com.welnebex.digitalpublishingguide.model.addons.MagazineStatus;
import com.welnebex.digitalpublishingguide.model.issues.shopissues.Covers;
import com.welnebex.digitalpublishingguide.model.issues.shopissues.ShopIssue;
import com.welnebex.digitalpublishingguide.model.purchases.IssuePurchase;
import com.welnebex.digitalpublishingguide.utils.MagazineStatUtils;
import com.welnebex.digitalpublishingguide.utils.UrlUtils;

import java.util.List;

/**
 * Cells of the horizontal issues grid: cover, title, price, a "new" badge and the issue's state
 * (download progress, downloaded, bought). The shown list stays null until data is set, which
 * MainActivity saves as "listCurrent".
 */
public class MagazineIssuesAdapter extends RecyclerView.Adapter<MagazineIssuesAdapter.IssueViewHolder> {

    /**
     * Cover alpha while the issue downloads or is in bought mode. It returns to full opacity
     * otherwise.
     */
    private static final float ALPHA_HALF = 0.5f;
    private static final float ALPHA_ONE = 1f;
    /**
     * Payload of a state-only refresh: the cell keeps its cover and is not cross-faded.
     */
    private static final Object PAYLOAD_STATE = new Object();

    private final Context context;
    private final MagazineIssuesListener listener;
    private final int numberOfRows;
    private final ImageLoaderProvider imageLoader;

    private List<ShopIssue> allIssues;
    private List<MagazineStatus> magazineStatuses;
    private List<IssuePurchase> boughtIssues;
    private boolean isSubOn = false;
    private int coverHeight;

    public MagazineIssuesAdapter(Context context, MagazineIssuesListener listener, int numberOfRows,
                                 ImageLoaderProvider imageLoader) {
        this.context = context;
        this.listener = listener;
        // Clamped to at least 1, so the row-height division in onCreateViewHolder never divides by
        // zero. A count of 0 or less gives one row.
        this.numberOfRows = Math.max(1, numberOfRows);
        this.imageLoader = imageLoader;
        // Starting cover height for image URLs. It is replaced once a cell is sized against a
        // laid-out parent.
        this.coverHeight = context.getResources().getDimensionPixelSize(R.dimen.issue_cover_height);
    }

    /**
     * Sets the list and the statuses and redraws everything.
     */
    public void setInitData(List<ShopIssue> shopIssues, List<MagazineStatus> statuses) {
        allIssues = shopIssues;
        magazineStatuses = statuses;
        notifyDataSetChanged();
    }

    /**
     * Replaces the shown list, e.g. after filtering or sorting.
     */
    public void setAllIssues(List<ShopIssue> shopIssues) {
        allIssues = shopIssues;
        notifyDataSetChanged();
    }

    /**
     * Takes the reloaded issues (with their store prices) in place of the shown ones with the
     * same id, keeping the shown order.
     */
    public void setPrices(List<ShopIssue> shopIssues) {
        // With no shown list or no reloaded list, the reloaded list simply becomes the shown one.
        // A null leaves the grid empty.
        if (allIssues == null || shopIssues == null) {
            allIssues = shopIssues;
        } else {
            // Each reloaded issue replaces the first shown issue with an equal id, and unmatched
            // reloaded issues are dropped. Shown issues need non-null ids here, since equals is
            // called on them.
            for (ShopIssue reloaded : shopIssues) {
                for (int i = 0; i < allIssues.size(); i++) {
                    if (allIssues.get(i).getId().equals(reloaded.getId())) {
                        allIssues.set(i, reloaded);
                        break;
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    public void setBoughtIssues(List<IssuePurchase> issuePurchases) {
        boughtIssues = issuePurchases;
        notifyDataSetChanged();
    }

    /**
     * Swaps in the statuses and refreshes the row at position (if it is shown).
     */
    public void updateItem(int position, List<MagazineStatus> statuses) {
        // The whole status list is swapped but only this row is redrawn. Other rows pick up the
        // new list on their next bind.
        magazineStatuses = statuses;
        notifyStateChanged(position);
    }

    public void updateBoughtItem(int position, List<IssuePurchase> issuePurchases) {
        boughtIssues = issuePurchases;
        notifyStateChanged(position);
    }

    /**
     * With an active subscription every issue shows as bought.
     */
    public void setSubOn(boolean subOn) {
        isSubOn = subOn;
        notifyDataSetChanged();
    }

    public List<ShopIssue> getAllIssues() {
        return allIssues;
    }

    /**
     * Positions out of range, such as -1 or one past the end after the list was replaced, are
     * ignored instead of being passed to notifyItemChanged.
     */
    private void notifyStateChanged(int position) {
        if (allIssues != null && position >= 0 && position < allIssues.size()) {
            notifyItemChanged(position, PAYLOAD_STATE);
        }
    }

    @Override
    public int getItemCount() {
        return allIssues == null ? 0 : allIssues.size();
    }

    @NonNull
    @Override
    public IssueViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_magazine_issue, parent, false);
        // A cell is one row high; its width follows a portrait cover of that height.
        int parentHeight = parent.getHeight() - parent.getPaddingTop() - parent.getPaddingBottom();
        // Before the parent is laid out its height is 0. The cell then keeps its layout width and
        // the previous coverHeight.
        if (parentHeight > 0) {
            Resources resources = context.getResources();
            // Example: a parent 900 px high with 2 rows and a 10 px margin gives rowHeight 440. A
            // text block of 80 gives coverHeight 360 and width 270. coverHeight is a shared field,
            // so later cover URLs use the last value computed.
            int rowHeight = parentHeight / numberOfRows
                    - (int) resources.getDimension(R.dimen.between_items_margin);
            int textHeight = resources.getDimensionPixelSize(R.dimen.issue_text_block_height);
            // If the text block would leave no room for a cover, the cell keeps its layout sizes.
            if (rowHeight > textHeight) {
                coverHeight = rowHeight - textHeight;
                itemView.getLayoutParams().width = coverHeight * 3 / 4;
            }
        }
        IssueViewHolder holder = new IssueViewHolder(itemView);

        // The position is read when the click happens, not when the holder is created, because a
        // holder is rebound to other items as it is recycled.
        itemView.setOnClickListener(v -> {
            int position = holder.getBindingAdapterPosition();
            // NO_POSITION appears while an item is being removed or right after the data changed.
            // Such clicks are ignored.
            if (position == RecyclerView.NO_POSITION || allIssues == null) return;
            listener.onIssueClick(allIssues.get(position).getId(), holder.cover, position);
        });
        // Long-click offers deleting, so it only acts when a file of the issue is on disk; while
        // a file of it is downloading, deleting is refused as in the details.
        itemView.setOnLongClickListener(v -> {
            int position = holder.getBindingAdapterPosition();
            if (position == RecyclerView.NO_POSITION || allIssues == null) return false;
            ShopIssue issue = allIssues.get(position);
            MagazineStatus status = findStatus(issue.getId());
            if (!MagazineStatUtils.isMagazineDownloaded(status)) return false;
            if (MagazineStatUtils.isFileDownloading(status)) {
                Toast.makeText(context, R.string.please_wait_for_download, Toast.LENGTH_SHORT).show();
                return true;
            }
            // The last argument tells the listener whether the full file, not only a partial one,
            // is on disk.
            listener.onIssueLongClick(issue.getId(), issue.getTitle(),
                    MagazineStatUtils.isMagazineDownloadedFully(status));
            return true;
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull IssueViewHolder holder, int position, @NonNull List<Object> payloads) {
        // RecyclerView may merge payloads. Any state payload among them gives a state-only rebind,
        // and an empty list or other payloads give a full bind.
        if (payloads.contains(PAYLOAD_STATE)) {
            bindState(holder, allIssues.get(position));
        } else {
            onBindViewHolder(holder, position);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull IssueViewHolder holder, int position) {
        ShopIssue issue = allIssues.get(position);
        holder.title.setText(issue.getTitle());
        holder.price.setText(getPriceText(issue));
        String publishedAt = issue.getPublishedAt();
        // An issue without a publish date never shows the badge. The listener decides what counts
        // as new.
        holder.newBadge.setVisibility(publishedAt != null && listener.isArticleNew(publishedAt)
                ? View.VISIBLE : View.GONE);
        loadCover(holder, issue);
        bindState(holder, issue);
    }

    private void bindState(IssueViewHolder holder, ShopIssue issue) {
        // Null when no status has this id. It is passed on to MagazineStatUtils as it is.
        MagazineStatus status = findStatus(issue.getId());
        boolean downloading = MagazineStatUtils.isFileDownloading(status);
        boolean buying = MagazineStatUtils.isMagazineInBoughtMode(status);

        holder.downloadProgress.setVisibility(downloading ? View.VISIBLE : View.GONE);
        if (downloading) holder.downloadProgress.setProgress(status.getDownloadProgress());
        holder.downloadedMark.setVisibility(MagazineStatUtils.isMagazineDownloaded(status) ? View.VISIBLE : View.GONE);
        holder.boughtMark.setVisibility(isBought(issue.getId()) ? View.VISIBLE : View.GONE);
        // The alpha is set both ways because holders are recycled. Otherwise a half-transparent
        // cover from an earlier item could carry over.
        holder.cover.setAlpha(downloading || buying ? ALPHA_HALF : ALPHA_ONE);
    }

    private void loadCover(IssueViewHolder holder, ShopIssue issue) {
        Covers covers = issue.getCovers();
        // No cover file name gives a null URL for the loader. The URL is sized to the current
        // coverHeight.
        String url = covers != null && covers.getFileName() != null
                ? UrlUtils.getImageUrlForDetailPortrait(covers.getFileName(), coverHeight) : null;
        // The spinner is shown before every load and hidden by either callback. Both return false,
        // so Glide still puts the image or its error drawable on the view itself.
        holder.coverProgress.setVisibility(View.VISIBLE);
        imageLoader.loadImageWithListener(holder.cover, url, new RequestListener() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                holder.coverProgress.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                holder.coverProgress.setVisibility(View.GONE);
                return false;
            }
        });
    }

    /**
     * An issue without an in-app product is free; otherwise the store price, or nothing while the
     * price is not known.
     */
    private String getPriceText(ShopIssue issue) {
        if (issue.getIssueInApp() == null) {
            return context.getString(R.string.free);
        }
        // An empty string rather than null, so a recycled cell's old price is cleared.
        return issue.getPrice() != null ? issue.getPrice() : "";
    }

    private MagazineStatus findStatus(String issueId) {
        // With no status list or no id there is no status, and the cell binds as having none.
        if (magazineStatuses == null || issueId == null) return null;
        for (MagazineStatus status : magazineStatuses) {
            if (issueId.equals(status.getId())) return status;
        }
        return null;
    }

    private boolean isBought(String issueId) {
        // An active subscription overrides the purchase list for every issue.
        if (isSubOn) return true;
        if (boughtIssues == null || issueId == null) return false;
        for (IssuePurchase purchase : boughtIssues) {
            if (issueId.equals(purchase.getIssueId())) return true;
        }
        return false;
    }

    /**
     * Child views are looked up once per created cell and reused on every bind.
     */
    static class IssueViewHolder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final ProgressBar coverProgress;
        final TextView newBadge;
        final ImageView boughtMark;
        final ImageView downloadedMark;
        final ProgressBar downloadProgress;
        final TextView title;
        final TextView price;

        IssueViewHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.issue_cover);
            coverProgress = itemView.findViewById(R.id.issue_cover_progress);
            newBadge = itemView.findViewById(R.id.issue_new_badge);
            boughtMark = itemView.findViewById(R.id.issue_bought_mark);
            downloadedMark = itemView.findViewById(R.id.issue_downloaded_mark);
            downloadProgress = itemView.findViewById(R.id.issue_download_progress);
            title = itemView.findViewById(R.id.item_issue_title);
            price = itemView.findViewById(R.id.item_issue_price);
        }
    }
}
