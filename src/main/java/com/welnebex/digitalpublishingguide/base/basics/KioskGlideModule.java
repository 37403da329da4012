package com.welnebex.digitalpublishingguide.base.basics;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Lets Glide's annotation processor generate GlideApp in this package. Default options only.
 */
@GlideModule
public final class KioskGlideModule extends AppGlideModule {
}
