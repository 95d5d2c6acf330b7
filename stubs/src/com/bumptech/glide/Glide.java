package com.bumptech.glide;

import android.content.Context;

/** Stands in for Glide (an AAR): the entry point to RequestManager. */
public final class Glide {
    public static RequestManager with(Context context) {
        return new RequestManager(context);
    }
}
