package com.mivorio.dev794332.app1065329;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override
    public final void a(f_2 builder) {
        // Bitmaps are decoded preferring ARGB_8888, which uses four bytes per pixel.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
