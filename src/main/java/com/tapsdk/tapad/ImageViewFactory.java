/*
 * Creates plain ImageViews for view type 2, registered under the name image. The stored context is
 * only returned by getContext; createView builds each view with the context it is passed.
 */
package com.tapsdk.tapad;

import android.content.Context;

import android.widget.ImageView;

/** Makes the image views (type 2) of DirichletViewManager. */
public final class ImageViewFactory extends PropertyApplier<ImageView, Object> {
    public final Context context;

    public ImageViewFactory(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public String getName() {
        return "image";
    }

    @Override
    public ImageView createView(Context context) {
        return new ImageView(context);
    }
}
