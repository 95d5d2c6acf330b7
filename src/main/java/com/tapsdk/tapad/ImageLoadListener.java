/*
 * Image load callback for Drawable results that adds no behaviour. Both the failure and the ready
 * callbacks just return false.
 */
package com.tapsdk.tapad;

import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

import g0.g_2;
import h0.j_2;
import p.a_2;
import r.q_2;

public final class ImageLoadListener implements g_2<Drawable> {

    @Override
    public final boolean onLoadFailed(@Nullable q_2 e, Object model, j_2<Drawable> target, boolean isFirstResource) {
        return false;
    }

    @Override
    public final boolean onResourceReady(Drawable resource, Object model, j_2<Drawable> target, a_2 dataSource, boolean isFirstResource) {
        return false;
    }
}
