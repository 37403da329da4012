/*
 * Base for the app's dialog fragments: subclasses supply a layout through getCustomLayout, which
 * onCreateView inflates into an untitled window, and they talk back to the host through
 * mainDialogListener, which onAttach takes from the host context and onDetach clears. On each
 * start the window width is set from the filter_dialog_width dimension, capped to the screen
 * width. Subclasses call invalidateView after changing their content so that width is applied
 * again once layout finishes.
 */
package com.welnebex.digitalpublishingguide.dialogs;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;

import androidx.annotation.LayoutRes;
import androidx.fragment.app.DialogFragment;

import com.welnebex.digitalpublishingguide.R;
import com.welnebex.digitalpublishingguide.dialogs.listeners.MainDialogListener;

public abstract class CustomDialog extends DialogFragment {

    /**
     * Host activity cast in onAttach; subclasses cast it again to their own listener type, so the
     * host has to implement those interfaces as well.
     */
    MainDialogListener mainDialogListener;
    private float dialogWidth;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The no-title feature has to be requested before the dialog's content is set, which is
        // why it happens here rather than in onStart.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(getCustomLayout(), container, false);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host context does not implement MainDialogListener.
        mainDialogListener = (MainDialogListener) context;
        dialogWidth = getResources().getDimensionPixelSize(R.dimen.filter_dialog_width);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Marks the fragment as retained across configuration changes once it has been stopped.
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        mainDialogListener = null;
        super.onDetach();
    }


    public @LayoutRes
    abstract int getCustomLayout();

    @Override
    public void onStart() {
        super.onStart();
        setDialogWidth();
    }


    /**
     * If the screen is wider than the dimension, for example 1080 px against 600 px, the window is
     * 600 px wide; on a 480 px screen it fills the width instead. Height always wraps the content.
     */
    private void setDialogWidth() {
        final Window window = getDialog().getWindow();
        Display display = window.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // the dialog window should have width of dialogWidth or screen width
        if (size.x > dialogWidth) {
            window.setLayout((int) dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

        }
    }

    public void invalidateView(final View view) {
        view.invalidate();
        view.requestLayout();
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                setDialogWidth();
                // Removes itself so the width is reapplied only after the first layout pass that
                // follows the call.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }


}
