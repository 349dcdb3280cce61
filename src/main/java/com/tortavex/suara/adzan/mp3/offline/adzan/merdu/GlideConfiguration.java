package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a {

    @Override
    public final void a(f_2 builder) {
        // PREFER_ARGB_8888 asks Glide for four bytes per pixel, keeping alpha and full colour
        // depth.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
