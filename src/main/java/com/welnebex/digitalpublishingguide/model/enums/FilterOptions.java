/*
 * Ties each issue filter choice to the view id of its menu item, so a selected id can be turned
 * back into an option.
 */
package com.welnebex.digitalpublishingguide.model.enums;

import com.welnebex.digitalpublishingguide.R;

public enum FilterOptions {

    ALL(R.id.all_filter),
    BOUGHT(R.id.bought_filter),
    DOWNLOADED(R.id.downloaded_filter),
    TO_BUY(R.id.to_buy_filter);

    private int resInt;

    FilterOptions(int resInt) {
        this.resInt = resInt;
    }

    public int getInt() {
        return resInt;
    }

    /**
     * Scans values() in order; any id that matches no option falls back to ALL.
     */
    public static FilterOptions getFilterOption(int searchValue) {
        for (FilterOptions options : FilterOptions.values()) {
            if(searchValue == options.resInt) {
                return options;
            }
        }
        return ALL;
    }

}
