/*
 * Ties each sort choice to the view id of its menu item, so a selected id can be turned back into
 * an option.
 */
package com.welnebex.digitalpublishingguide.model.enums;

import com.welnebex.digitalpublishingguide.R;

public enum SortingOptions {
    ALPHABET(R.id.alphabet_filter),
    DEFAULT(R.id.default_filter),
    ALPHABET_INVERSE(R.id.zalphabet_filter);


    private int resInt;

    SortingOptions(int resInt) {
        this.resInt = resInt;
    }

    public int getInt() {
        return resInt;
    }

    /**
     * Any id that matches no option falls back to DEFAULT.
     */
    public static SortingOptions getSortOptions(int searchValue) {
        for (SortingOptions options : SortingOptions.values()) {
            if(searchValue == options.resInt) {
                return options;
            }
        }
        return DEFAULT;
    }
}
