package com.welnebex.digitalpublishingguide.helpers.images;

import android.widget.ImageView;

import com.bumptech.glide.request.RequestListener;

/**
 * Loads an image from a URL into a view and reports the outcome to the listener.
 */
public interface ImageLoaderProvider {
    void loadImageWithListener(ImageView imageView, String url, RequestListener listener);
}
