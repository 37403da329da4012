package com.welnebex.digitalpublishingguide.base.basics;

import android.content.Context;

/**
 * What every presenter may ask of its screen.
 */
public interface BaseView {

    void showToast(int stringRes);

    /**
     * The first argument is the message and the second the title.
     */
    void showAlert(int messageToShow, int title, boolean refresh);

    Context getPresenterContext();

    String getStringFromResource(int stringRes);
}
