/*
 * Unlike Glide, which always loads in the background, this stub decodes on the caller's thread
 * unless the model is an http(s) URL. Nothing is cached, and the fitCenter option is never
 * applied.
 */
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
 * Stands in for Glide's RequestBuilder (an AAR). The model is a resource id, a file (or its path),
 * an http(s) URL or a content Uri: into shows it in an ImageView, submit decodes it to a Bitmap off the caller's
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
        if (isHttp()) {
            // Like into(ImageView): fetched off the main thread, the result handed over on it.
            android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
            new Thread(() -> {
                try {
                    Bitmap bitmap = decode();
                    main.post(() -> ((com.bumptech.glide.request.target.CustomTarget<Object>) target).onResourceReady(bitmap, null));
                } catch (RuntimeException e) {
                    main.post(() -> target.onLoadFailed(options != null ? options.error : null));
                }
            }, "glide-into").start();
            return;
        }
        // A model that is not a web URL is decoded here on the calling thread. Unlike Glide, the
        // target never gets onLoadStarted or the placeholder, and no transformation is applied on
        // this path.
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
        // For a web image every option is ignored. Unlike Glide, a failed fetch shows no error
        // drawable.
        if (isHttp()) {
            // A web image is fetched off the main thread and shown when it arrives; a failed fetch leaves the view as is.
            new Thread(() -> {
                try {
                    Bitmap bitmap = decode();
                    view.post(() -> view.setImageBitmap(bitmap));
                } catch (RuntimeException ignored) {
                }
            }, "glide-into").start();
            return;
        }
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
        if (isHttp()) {
            try (InputStream in = new java.net.URL(String.valueOf(model)).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) throw new IllegalArgumentException("cannot decode " + model);
                return bitmap;
            } catch (java.io.IOException e) {
                throw new IllegalArgumentException("cannot load " + model, e);
            }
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

    private boolean isHttp() {
        return model instanceof String && (((String) model).startsWith("http://") || ((String) model).startsWith("https://"));
    }

    /** Loads the model ahead of its use (the stand-in keeps no cache: the fetch only warms the server's side). */
    public FutureTarget<T> preload(int width, int height) {
        return submit();
    }

    public FutureTarget<T> preload() {
        return submit();
    }

    private static final class Target<R> extends FutureTask<R> implements FutureTarget<R> {
        Target(java.util.concurrent.Callable<R> callable) {
            super(callable);
        }
    }
}
