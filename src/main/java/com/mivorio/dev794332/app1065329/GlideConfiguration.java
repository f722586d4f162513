/*
 * A Glide module whose only change is to ask Glide to prefer 32-bit ARGB_8888 bitmaps when
 * decoding. registerComponents adds nothing, so Glide's default loaders stay in place.
 */
package com.mivorio.dev794332.app1065329;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
