/*
 * Subscription dialog that shows one of three states: a retry message when any store subscription
 * lacks a price, purchase buttons when DataManager reports no current customer subscription, or
 * details of the ongoing subscription with its expiration date. The list of offers is held in a
 * static field set by newInstance and read by the mode checks. Each purchase button is made
 * visible only for a matching period and hands its product id to the host's
 * SubscriptionDialogListener. After a state is chosen, invalidateView reapplies the width.
 */
package com.welnebex.digitalpublishingguide.dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.welnebex.digitalpublishingguide.R;
import com.welnebex.digitalpublishingguide.dialogs.listeners.SubscriptionDialogListener;
import com.welnebex.digitalpublishingguide.helpers.DataManager;
import com.welnebex.digitalpublishingguide.model.subs.StoreSubscription;
import com.welnebex.digitalpublishingguide.utils.DateUtils;

import java.util.List;

public class SubscriptionDialogFragment extends CustomDialog {


    public final static String SUBS_TAG = "subscriptions";
    /**
     * Static, so it is shared by all instances and is kept in neither arguments nor saved state;
     * the latest newInstance call decides what any instance shows.
     */
    private static List<StoreSubscription> subscriptions;

    public SubscriptionDialogFragment() {
    }

    public static SubscriptionDialogFragment newInstance(List<StoreSubscription> subscriptionsList) {
        SubscriptionDialogFragment f = new SubscriptionDialogFragment();
        subscriptions = subscriptionsList;

        return f;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        TextView message = view.findViewById(R.id.s11);

        // for example subs prices are not returned
        if (areSubsInvalid()) {
            showInvalidMode(view, message);
        } else if (DataManager.currentSubs.currentCustomerSub == null) {
            showBuyMode(view, message);
        } else {
            showOngoingSubMode(view, message);
        }

        // Called after the chosen mode has changed visibility and text so the width is set again
        // once the new layout is measured.
        invalidateView(view);

    }

    /**
     * A null list counts as valid; a single subscription with an empty or null price makes the
     * whole set invalid.
     */
    private boolean areSubsInvalid() {
        if (subscriptions != null) {
            for (StoreSubscription sub : subscriptions) {
                if (TextUtils.isEmpty(sub.getPrice())) {
                    return true;
                }
            }
        }
        return false;
    }

    private void showInvalidMode(View view, TextView message) {
        // hide buttons and show please try again
        view.findViewById(R.id.ll_button_subs_container).setVisibility(View.GONE);
        message.setText(R.string.please_try_again);
    }

    private void showBuyMode(View view, TextView message) {
        message.setText(R.string.subscription_text);

        // set the subscriptions
        setButtons(view);

    }

    private void showOngoingSubMode(View view, TextView message) {
        TextView textSubDetails = view.findViewById(R.id.buy_sub_dialog_textview);
        TextView cancelSub = view.findViewById(R.id.cancel_sub);
        textSubDetails.setText(R.string.has_subs);
        // Promo code subscriptions use their own string; both strings receive the expiration date
        // formatted by DateUtils.
        if (DataManager.currentSubs.currentCustomerSub.isPromocode()) {
            message.setText(String.format(getString(R.string.current_promocode_sub_info), DateUtils.formatDateToReadableFormat(DataManager.currentSubs.currentCustomerSub.getExpirationDate())));
        } else {
            message.setText(String.format(getString(R.string.current_sub_info), DateUtils.formatDateToReadableFormat(DataManager.currentSubs.currentCustomerSub.getExpirationDate())));

        }
        cancelSub.setVisibility(View.VISIBLE);
        // The cancel button only closes the dialog; it does not call the listener.
        cancelSub.setOnClickListener(v -> dismiss());
    }


    /**
     * Period codes 1 to 6 map to the one-week, one-month, two-month, three-month, six-month and
     * one-year buttons; for example period 4 fills buy_three_month. Any other period gets no
     * button.
     */
    private void setButtons(View view) {
        if (subscriptions != null) {
            for (StoreSubscription subscription : subscriptions) {
                switch (subscription.getPeriod()) {
                    case 1:
                        setButton(subscription, R.string.buy_one_week, view, R.id.buy_one_week);
                        break;
                    case 2:
                        setButton(subscription, R.string.buy_one_month, view, R.id.buy_one_month);
                        break;
                    case 3:
                        setButton(subscription, R.string.buy_two_months, view, R.id.buy_two_months);
                        break;
                    case 4:
                        setButton(subscription, R.string.buy_three_months, view, R.id.buy_three_month);
                        break;
                    case 5:
                        setButton(subscription, R.string.buy_six_months, view, R.id.buy_six_months);
                        break;
                    case 6:
                        setButton(subscription, R.string.buy_one_year, view, R.id.buy_year_sub);
                        break;
                }

            }
        }
    }

    private void setButton(final StoreSubscription subscription, int resInt, View view, int id) {
        TextView textView = view.findViewById(id);
        textView.setText(String.format(getString(resInt), subscription.getPrice()));
        textView.setVisibility(View.VISIBLE);
        // The listener is notified before dismissing, with the product id captured by this lambda.
        textView.setOnClickListener(v -> {
            ((SubscriptionDialogListener) mainDialogListener).buyOrChangeTheSubscription(subscription.getProductId());
            dismiss();
        });
    }


    @Override
    public int getCustomLayout() {
        return R.layout.subscriptions_dialog_layout;
    }
}
