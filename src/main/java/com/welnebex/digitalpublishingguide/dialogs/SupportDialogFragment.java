/*
 * Support dialog with a restore-purchases button and a send-email button, reporting either choice
 * to the host's SupportDialogListener. In restore mode, set by the argument flag, the email button
 * is hidden and the title and message switch to the restore texts.
 */
package com.welnebex.digitalpublishingguide.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.welnebex.digitalpublishingguide.R;
import com.welnebex.digitalpublishingguide.dialogs.listeners.SupportDialogListener;

public class SupportDialogFragment extends CustomDialog {


    public final static String SUPPORT_TAG = "support";
    public final static String RESTORE_INTENT = "restore";


    public SupportDialogFragment() {
    }

    public static SupportDialogFragment newInstance(boolean isRestorePurchaseMode) {
        SupportDialogFragment f = new SupportDialogFragment();

        Bundle args = new Bundle();
        args.putBoolean(RESTORE_INTENT, isRestorePurchaseMode);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // getArguments is read without a null check, so the fragment has to be created through
        // newInstance.
        boolean restore = getArguments().getBoolean(RESTORE_INTENT);
        TextView restoreButton = view.findViewById(R.id.restore);
        TextView sendEmailButton = view.findViewById(R.id.send_email);
        // The restore button is wired in both modes.
        restoreButton.setOnClickListener(v -> {
                ((SupportDialogListener) mainDialogListener).restorePurchasesOnUserDemand();
                dismiss();
        });

        if (restore) {
            sendEmailButton.setVisibility(View.GONE);
            ((TextView)view.findViewById(R.id.support_title)).setText(view.getContext().getResources().getString(R.string.restore_purchasess));
            ((TextView)view.findViewById(R.id.message_support)).setText(view.getContext().getResources().getString(R.string.restore_message));

        } else {

            // Only wired in normal mode, since the button is gone in restore mode.
            sendEmailButton.setOnClickListener(v -> {
                ((SupportDialogListener) mainDialogListener).sendSupportEmail();
                dismiss();
            });
        }
        // Reapplies the width after the visibility and text changes above.
        invalidateView(view);

    }




    @Override
    public int getCustomLayout() {
        return R.layout.support_dialog_layout;
    }
}
