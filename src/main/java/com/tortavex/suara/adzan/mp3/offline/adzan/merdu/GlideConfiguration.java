/*
 * A Glide module that asks Glide to decode images as ARGB_8888, keeping alpha and full color at
 * four bytes per pixel. It registers no extra components.
 */
package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
