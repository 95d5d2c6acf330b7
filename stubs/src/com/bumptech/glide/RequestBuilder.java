package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.request.FutureTarget;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.FutureTask;

/**
 * Stands in for Glide's RequestBuilder (an AAR). The model is a resource id, a file (or its path)
 * or a content Uri: into shows it in an ImageView, submit decodes it to a Bitmap off the caller's
 * thread.
 */
public class RequestBuilder<T> {
    private final Context context;
    private Object model;

    RequestBuilder(Context context) {
        this.context = context;
    }

    public RequestBuilder<T> load(Object model) {
        this.model = model;
        return this;
    }

    private com.bumptech.glide.request.RequestOptions options;

    public RequestBuilder<T> apply(com.bumptech.glide.request.RequestOptions options) {
        this.options = options;
        return this;
    }

    /** Decodes the model and hands the bitmap to the target, or tells it the load failed. */
    @SuppressWarnings("unchecked")
    public void into(com.bumptech.glide.request.target.CustomTarget<? super T> target) {
        Bitmap bitmap;
        try {
            bitmap = decode();
        } catch (RuntimeException e) {
            target.onLoadFailed(options != null ? options.error : null);
            return;
        }
        ((com.bumptech.glide.request.target.CustomTarget<Object>) target).onResourceReady(bitmap, null);
    }

    public void into(ImageView view) {
        if (options != null) {
            if (options.placeholder != null) view.setImageDrawable(options.placeholder);
            Bitmap bitmap;
            try {
                bitmap = decode();
            } catch (RuntimeException e) {
                if (options.error != null) view.setImageDrawable(options.error);
                return;
            }
            if (options.transformation != null) {
                bitmap = options.transformation.transform(null, bitmap, bitmap.getWidth(), bitmap.getHeight());
            }
            view.setImageBitmap(bitmap);
            return;
        }
        if (model instanceof Integer) {
            view.setImageResource((Integer) model);
        } else {
            view.setImageBitmap(decode());
        }
    }

    @SuppressWarnings("unchecked")
    public FutureTarget<T> submit() {
        Target<T> target = new Target<>(() -> (T) decode());
        new Thread(target, "glide-submit").start();
        return target;
    }

    private Bitmap decode() {
        if (model instanceof Integer) {
            return BitmapFactory.decodeResource(context.getResources(), (Integer) model);
        }
        if (model instanceof byte[]) {
            byte[] data = (byte[]) model;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap == null) throw new IllegalArgumentException("cannot decode bytes");
            return bitmap;
        }
        if (model instanceof Uri) {
            try (InputStream in = context.getContentResolver().openInputStream((Uri) model)) {
                return BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                throw new IllegalArgumentException("cannot load " + model, e);
            }
        }
        File file = model instanceof File ? (File) model : new File(String.valueOf(model));
        try (InputStream in = new FileInputStream(file)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IllegalArgumentException("cannot decode " + file);
            }
            return bitmap;
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("cannot load " + file, e);
        }
    }

    private static final class Target<R> extends FutureTask<R> implements FutureTarget<R> {
        Target(java.util.concurrent.Callable<R> callable) {
            super(callable);
        }
    }
}
