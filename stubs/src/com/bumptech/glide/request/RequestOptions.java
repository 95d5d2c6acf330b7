package com.bumptech.glide.request;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Stands in for Glide's RequestOptions (an AAR): the placeholder and error drawables and the
 * transformation a load applies; fitCenter and dontTransform only choose whether it scales.
 */
public class RequestOptions {
    public Drawable placeholder;
    public Drawable error;
    public BitmapTransformation transformation;
    public boolean fitCenter;

    public RequestOptions placeholder(Drawable drawable) {
        placeholder = drawable;
        return this;
    }

    public RequestOptions error(Drawable drawable) {
        error = drawable;
        return this;
    }

    public RequestOptions fitCenter() {
        fitCenter = true;
        return this;
    }

    public RequestOptions dontTransform() {
        fitCenter = false;
        return this;
    }

    public RequestOptions transform(BitmapTransformation t) {
        transformation = t;
        return this;
    }
}
