/*
 * Callback to the filter dialog's host. The chosen filter option and sort option arrive together
 * in one call.
 */
package com.welnebex.digitalpublishingguide.dialogs.listeners;

import com.welnebex.digitalpublishingguide.model.enums.FilterOptions;
import com.welnebex.digitalpublishingguide.model.enums.SortingOptions;

public interface FilterDialogListener extends MainDialogListener {
    void changeMagazinesFiltering(FilterOptions filterOptions, SortingOptions sortingOptions);
}
