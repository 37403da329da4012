package com.welnebex.digitalpublishingguide.customviews;

/**
 * The kinds of button DetailButtonView can add to the details screen.
 */
public enum DetailButtons {
    PREVIEW,
    BUY,
    OPEN,
    DOWNLOAD
}
