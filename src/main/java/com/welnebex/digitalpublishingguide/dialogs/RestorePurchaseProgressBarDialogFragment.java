/*
 * Non-cancelable progress dialog shown while purchases are being restored, with a message chosen
 * by the caller. It extends DialogFragment directly rather than CustomDialog, so it has no host
 * listener and sets a fixed height of its own instead of the capped width.
 */
package com.welnebex.digitalpublishingguide.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.welnebex.digitalpublishingguide.R;

public class RestorePurchaseProgressBarDialogFragment extends DialogFragment {

    public final static String RESTORING_PURCHASES_TAG = "restoring";

    public final static String MESSAGE  = "message";



    /**
     * message is a string resource id; setText(int) in onViewCreated resolves it to text.
     */
    public static RestorePurchaseProgressBarDialogFragment newInstance(int message) {
        RestorePurchaseProgressBarDialogFragment f = new RestorePurchaseProgressBarDialogFragment();

        Bundle args = new Bundle();
        args.putInt(MESSAGE, message);
        f.setArguments(args);

        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.restore_purchases_progress_bar, container, false);
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so the dialog survives configuration changes, and not cancelable so back press
        // or an outside touch cannot close it; it closes only when dismissed from code.
        setRetainInstance(true);
        setCancelable(false);

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        if (getArguments() != null) {
            TextView textView = view.findViewById(R.id.restore_text);
            textView.setText(getArguments().getInt(MESSAGE));

        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Width wraps the content while height comes from the restoring_purchases_dialog_height
        // dimension.
        int height = getResources().getDimensionPixelSize(R.dimen.restoring_purchases_dialog_height);
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, height);
    }


}
