/*
 * Dialog for choosing how magazines are filtered and sorted, with one radio group for each. The
 * current choices arrive as radio button view ids in the arguments and are checked when the view
 * is created. Apply maps the checked ids to FilterOptions and SortingOptions and passes both to
 * the host's FilterDialogListener.
 */
package com.welnebex.digitalpublishingguide.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.welnebex.digitalpublishingguide.R;
import com.welnebex.digitalpublishingguide.dialogs.listeners.FilterDialogListener;
import com.welnebex.digitalpublishingguide.model.enums.FilterOptions;
import com.welnebex.digitalpublishingguide.model.enums.SortingOptions;

public class FilterOptionsDialogFragment extends CustomDialog {


    public final static String FILTERING_TAG = "filtering";
    public final static String CURRENT_FILTER = "currentFilter";
    public final static String CURRENT_SORT = "currentSort";



    public FilterOptionsDialogFragment() {
    }

    /**
     * Both ints are radio button ids from the layout, not enum ordinals, since onViewCreated looks
     * them up with findViewById.
     */
    public static FilterOptionsDialogFragment newInstance(int currentFilter, int currentSorting) {
        FilterOptionsDialogFragment f = new FilterOptionsDialogFragment();

        Bundle args = new Bundle();
        args.putInt(CURRENT_FILTER, currentFilter);
        args.putInt(CURRENT_SORT, currentSorting);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        TextView applyFilters = view.findViewById(R.id.apply_filter_text_view);

        RadioGroup rgFirst = view.findViewById(R.id.first_filtering);
        RadioGroup rgSecond = view.findViewById(R.id.second_filtering);

        // Without arguments the all_filter and default_filter buttons are checked as defaults.
        if (getArguments() != null) {
            ((RadioButton)view.findViewById(getArguments().getInt(CURRENT_FILTER))).setChecked(true);
            ((RadioButton)view.findViewById(getArguments().getInt(CURRENT_SORT))).setChecked(true);
        } else {
            ((RadioButton)view.findViewById(R.id.all_filter)).setChecked(true);
            ((RadioButton)view.findViewById(R.id.default_filter)).setChecked(true);
        }

        applyFilters.setOnClickListener(v -> {
            // Dismissing first does not end the lambda; the checked ids are still read from the
            // groups afterwards and sent to the host.
            dismiss();
            FilterOptions filterOption = FilterOptions.getFilterOption (rgFirst.getCheckedRadioButtonId());
            SortingOptions sortingOption = SortingOptions.getSortOptions (rgSecond.getCheckedRadioButtonId());
            ((FilterDialogListener) mainDialogListener).changeMagazinesFiltering(filterOption, sortingOption);
        });

    }


    @Override
    public int getCustomLayout() {
        return R.layout.filter_options_layout;
    }
}
