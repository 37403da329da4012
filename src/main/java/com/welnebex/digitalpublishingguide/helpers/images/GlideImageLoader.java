/*
 * Loads a cover URL into an ImageView with Glide, fitted and centred, with no animation. It shows
 * the error placeholder if loading fails and reports the outcome to the given RequestListener.
 */
package com.welnebex.digitalpublishingguide.helpers.images;

import android.widget.ImageView;

import com.bumptech.glide.request.RequestListener;
import com.welnebex.digitalpublishingguide.R;
import com.welnebex.digitalpublishingguide.base.basics.GlideApp;

public class GlideImageLoader implements ImageLoaderProvider {

    @Override
    public void loadImageWithListener(ImageView imageView, String coverUrl, RequestListener requestListener) {
        GlideApp.with(imageView).load(coverUrl)
                .fitCenter()
                .dontAnimate()
                .error(R.drawable.error_placeholder)
                .listener(requestListener)
                .into(imageView);
    }

}
