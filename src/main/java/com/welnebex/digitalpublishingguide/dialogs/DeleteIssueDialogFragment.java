/*
 * Confirmation dialog for deleting an item: newInstance packs an id, a title and a full/preview
 * flag into arguments, and onViewCreated reads them back, preferring saved state after recreation.
 * It shows a message built from the title, and on confirm passes the id to the host's
 * DeleteDialogListener before dismissing. onSaveInstanceState writes the same three keys so a
 * recreated dialog keeps its values.
 */
package com.welnebex.digitalpublishingguide.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.welnebex.digitalpublishingguide.R;
import com.welnebex.digitalpublishingguide.dialogs.listeners.DeleteDialogListener;

public class DeleteIssueDialogFragment extends CustomDialog {


    public final static String DELETE_TAG = "deleteClassObjects";
    public static String ID_DIALOG = "id";
    public static String TITLE_DIALOG = "title";
    public static String IS_FULL_DIALOG = "isFull";
    /**
     * Filled only in onViewCreated; until then they hold their defaults.
     */
    private String id;
    private String title;
    private boolean isFull = false;



    public DeleteIssueDialogFragment() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putString(ID_DIALOG, id);
        outState.putString(TITLE_DIALOG, title);
        outState.putBoolean(IS_FULL_DIALOG, isFull);
        super.onSaveInstanceState(outState);
    }

    public static DeleteIssueDialogFragment newInstance(String id, String title, boolean isFull) {
        DeleteIssueDialogFragment f = new DeleteIssueDialogFragment();

        Bundle args = new Bundle();
        args.putString(ID_DIALOG, id);
        args.putString(TITLE_DIALOG, title);
        args.putBoolean(IS_FULL_DIALOG, isFull);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        TextView deleteMsg = view.findViewById(R.id.delete_message);

        // Saved state wins over arguments because onSaveInstanceState stores the values that were
        // read from the arguments on the first pass.
        if (savedInstanceState != null) {

            id = savedInstanceState.getString(ID_DIALOG);
            title = savedInstanceState.getString(TITLE_DIALOG);
            isFull = savedInstanceState.getBoolean(IS_FULL_DIALOG);
        } else {
            id = getArguments().getString(ID_DIALOG);
            title = getArguments().getString(TITLE_DIALOG);
            isFull = getArguments().getBoolean(IS_FULL_DIALOG);

        }

        deleteMsg.setText (getDeleteText());

        TextView yesDelete = view.findViewById(R.id.yes_delete);
        yesDelete.setOnClickListener (v -> {
            // The host is only told when it implements DeleteDialogListener; the dialog is
            // dismissed either way.
            if (mainDialogListener instanceof DeleteDialogListener) {
                ((DeleteDialogListener) mainDialogListener).onDeleteDialogClick(id);
            }
            dismiss();
        });

        TextView noDelete = view.findViewById(R.id.no_delete);
        // Declining just closes the dialog without notifying the host.
        noDelete.setOnClickListener (v -> dismiss());
    }



    /**
     * isFull chooses between the full-delete and preview-delete strings; either one gets the title
     * in its format placeholder.
     */
    private String getDeleteText() {
        String text;
        if (isFull){
            text = String.format(getActivity().getResources().getString(R.string.do_you_want_to_delete), title);
        }
        else{
            text = String.format(getActivity().getResources().getString(R.string.do_you_want_to_delete_preview), title);
        }
        return text;
    }


    @Override
    public int getCustomLayout() {
            return R.layout.delete_layout;
    }
}
