/*
 * Builds a centred horizontal row of text buttons for the details screen. Each addNewButton call
 * styles one TextView from resources and gives it equal weight. Its label is chosen from the
 * button type and an optional price.
 */
package com.welnebex.digitalpublishingguide.customviews;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welnebex.digitalpublishingguide.R;

/**
 * Horizontal row of the details screen's action buttons. Every addNewButton call appends exactly
 * one child as the last child, so a button's child index is the order in which it was added.
 */
public class DetailButtonView extends LinearLayout {

    public DetailButtonView(Context context) {
        super(context);
        init();
    }

    public DetailButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DetailButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * All three constructors call this, so orientation and gravity are the same whether the view
     * is inflated from XML or created in code.
     */
    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /**
     * Appends one button with the active background. Only BUY uses the price, which may be null.
     */
    public void addNewButton(DetailButtons buttonType, Context context, String price) {
        // A null context falls back to the view's own, so callers may pass null.
        Context buttonContext = context != null ? context : getContext();
        Resources resources = buttonContext.getResources();

        TextView button = new TextView(buttonContext);
        button.setText(getLabel(buttonType, resources, price));
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        button.setAllCaps(true);
        button.setTextColor(ContextCompat.getColor(buttonContext, R.color.text_on_primary));
        button.setBackgroundResource(R.drawable.detail_active_button);
        button.setClickable(true);
        button.setFocusable(true);
        int padding = resources.getDimensionPixelSize(R.dimen.detail_button_padding);
        button.setPadding(padding, 0, padding, 0);

        // Width 0 with weight 1 splits the row equally, e.g. three buttons in a 900 px row each
        // get 300 px minus their two side margins.
        LayoutParams params = new LayoutParams(0,
                resources.getDimensionPixelSize(R.dimen.detail_button_height), 1f);
        int margin = resources.getDimensionPixelSize(R.dimen.detail_button_margin);
        params.setMargins(margin, 0, margin, 0);
        addView(button, params);
    }

    private String getLabel(DetailButtons buttonType, Resources resources, String price) {
        switch (buttonType) {
            case PREVIEW:
                return resources.getString(R.string.detail_button_preview);
            case BUY:
                // A null or empty price gives the plain buy label. Otherwise the price is passed
                // as the format argument of the priced buy string.
                if (price == null || price.isEmpty()) {
                    return resources.getString(R.string.detail_button_buy);
                }
                return resources.getString(R.string.detail_button_buy_price, price);
            case OPEN:
                return resources.getString(R.string.detail_button_open);
            // DOWNLOAD, and any value not matched above, falls through to the download label.
            case DOWNLOAD:
            default:
                return resources.getString(R.string.detail_button_download);
        }
    }
}
