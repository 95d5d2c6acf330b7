package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/** Stands in for Glide's RequestManager (an AAR). */
public class RequestManager {
    private final Context context;

    RequestManager(Context context) {
        this.context = context;
    }

    public RequestBuilder<Drawable> load(Object model) {
        return new RequestBuilder<Drawable>(context).load(model);
    }

    /** Stops showing a load in the view (the stand-in loads at once, so it only clears the image). */
    public void clear(android.widget.ImageView view) {
        view.setImageDrawable(null);
    }

    /** Ends a load into the target: the stand-in loads at once, so it only tells the target it was cleared. */
    public void clear(com.bumptech.glide.request.target.CustomTarget<?> target) {
        target.onLoadCleared(null);
    }

    public RequestBuilder<Bitmap> asBitmap() {
        return new RequestBuilder<>(context);
    }
}
