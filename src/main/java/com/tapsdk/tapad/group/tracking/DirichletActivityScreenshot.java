/*
 * Captures an activity's window as a bitmap and delivers it through a callback. capture checks the
 * activity, then finds a usable size from the decor view, then the root view, then the measured
 * size. captureWithPixelCopy copies the window into a full-size ARGB_8888 bitmap on a shared
 * HandlerThread. If the copy fails or the request throws, captureFromView draws the decor view
 * into a scaled RGB_565 bitmap instead. Every result passes through notifySuccess or notifyError,
 * which run the callback via ThreadManager.asyncExecute; successes are first shrunk by
 * compressBitmap to the 720/360 bounds.
 */
package com.tapsdk.tapad.group.tracking;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.tapsdk.tapad.group.config.ThreadManager;

public final class DirichletActivityScreenshot {
    
    private DirichletActivityScreenshot() {
    }

    /**
     * These bounds are used only by calculateScale: the long side is reduced toward 720 px, but
     * not so far that the short side drops below 360 px.
     */
    private static final int MAX_BITMAP_LONG_SIDE = 720;
    private static final int MIN_BITMAP_SHORT_SIDE = 360;
    /**
     * These are the error codes passed to ScreenshotCallback.onError.
     */
    public static final int ERROR_INVALID_ACTIVITY = 1;
    public static final int ERROR_VIEW_NOT_READY = 2;
    public static final int ERROR_CAPTURE_FAILED = 3;
    private static final Bitmap.Config COMPRESSED_CONFIG = Bitmap.Config.RGB_565;
    /**
     * One HandlerThread is started when the class is first loaded and is shared by every PixelCopy
     * request.
     */
    private static final Handler PIXEL_COPY_HANDLER = createPixelCopyHandler();

    /**
     * Each path through capture ends in exactly one call to either onSuccess or onError.
     */
    public interface ScreenshotCallback {

        void onSuccess(@NonNull Bitmap bitmap);
        
        void onError(int errorCode, @NonNull String message);
    }

    public static void capture(@NonNull Activity activity, @NonNull ScreenshotCallback callback) {
        if (activity.isFinishing() || isActivityDestroyed(activity)) {
            notifyError(callback, ERROR_INVALID_ACTIVITY, "Activity is finishing or destroyed.", null);
            return;
        }

        Window window = activity.getWindow();
        if (window == null) {
            notifyError(callback, ERROR_INVALID_ACTIVITY, "Activity window is null.", null);
            return;
        }

        View decorView = window.getDecorView();
        int width = decorView.getWidth();
        int height = decorView.getHeight();

        // The decor view may not be laid out yet, so its root view's size is tried before giving
        // up.
        if (width <= 0 || height <= 0) {
            View contentView = decorView.getRootView();
            if (contentView != null) {
                width = contentView.getWidth();
                height = contentView.getHeight();
            }
        }

        // As a last resort, the measured size is used, which can be set before layout has
        // happened.
        if (width <= 0 || height <= 0) {
            width = decorView.getMeasuredWidth();
            height = decorView.getMeasuredHeight();
        }

        if (width <= 0 || height <= 0) {
            notifyError(callback, ERROR_VIEW_NOT_READY, "View size is invalid.", null);
            return;
        }

        captureWithPixelCopy(window, decorView, width, height, callback);
    }
    
    private static boolean isActivityDestroyed(Activity activity) {
        return activity.isDestroyed();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void captureWithPixelCopy(@NonNull Window window,
                                             @NonNull View decorView,
                                             int width,
                                             int height,
                                             @NonNull ScreenshotCallback callback) {
        // The copy is made at full window size in ARGB_8888. Shrinking and the switch to RGB_565
        // happen later, in compressBitmap, inside notifySuccess.
        Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            notifyError(callback, ERROR_CAPTURE_FAILED, "Out of memory when creating bitmap.", e);
            return;
        }
        try {
            PixelCopy.request(
                    window,
                    bitmap,
                    new PixelCopy.OnPixelCopyFinishedListener() {
                        @Override
                        public void onPixelCopyFinished(int copyResult) {
                            if (copyResult == PixelCopy.SUCCESS) {
                                notifySuccess(callback, bitmap);
                            } else {
                                // This runs on the PixelCopy handler thread, so the view is drawn
                                // on the main thread instead.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Bitmap fallback = captureFromView(decorView, width, height);
                                        if (fallback != null) {
                                            // The unused PixelCopy bitmap is recycled on both
                                            // branches, so only the fallback bitmap, or nothing,
                                            // survives.
                                            bitmap.recycle();
                                            notifySuccess(callback, fallback);
                                        } else {
                                            bitmap.recycle();
                                            notifyError(callback, ERROR_CAPTURE_FAILED,
                                                    "PixelCopy failed: " + copyResult, null);
                                        }
                                    }
                                });
                            }
                        }
                    },
                    PIXEL_COPY_HANDLER
            );
        } catch (Exception e) {
            // When request throws, the fallback drawing runs right away on the thread that called
            // capture.
            Bitmap fallback = captureFromView(decorView, width, height);
            bitmap.recycle();
            if (fallback != null) {
                notifySuccess(callback, fallback);
            } else {
                notifyError(callback, ERROR_CAPTURE_FAILED, "PixelCopy request failed.", e);
            }
        }
    }

    @Nullable
    private static Bitmap captureFromView(@Nullable View view, int width, int height) {
        if (view == null || width <= 0 || height <= 0) {
            return null;
        }
        
        float scale = calculateScale(width, height);
        // Math.max(1, ...) keeps each side at least 1 px after rounding. For example, 1080x2400 at
        // scale 0.333 gives 360x800.
        int targetWidth = Math.max(1, Math.round(width * scale));
        int targetHeight = Math.max(1, Math.round(height * scale));
        
        Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(targetWidth, targetHeight, COMPRESSED_CONFIG);
        } catch (OutOfMemoryError e) {
            return null;
        }
        
        Canvas canvas = new Canvas(bitmap);
        try {
            if (scale < 1.0f) {
                canvas.scale(scale, scale);
            }
            view.draw(canvas);
        } catch (Exception e) {
            bitmap.recycle();
            return null;
        }
        return bitmap;
    }

    /**
     * Returns 1.0 when the long side is already at most 720. For 1920x1080, the scale is 720/1920
     * = 0.375, and the short side becomes 405, which is at least 360, so 0.375 is kept. For
     * 1080x2400, 0.3 would leave a 324 px short side, so 360/1080 = 0.333 is used instead.
     */
    private static float calculateScale(int width, int height) {
        int longSide = Math.max(width, height);
        if (longSide <= MAX_BITMAP_LONG_SIDE) {
            return 1.0f;
        }
        
        int shortSide = Math.min(width, height);
        float scale = MAX_BITMAP_LONG_SIDE / (float) longSide;
        
        if (shortSide > 0) {
            int scaledShortSide = (int) (shortSide * scale);
            if (scaledShortSide < MIN_BITMAP_SHORT_SIDE) {
                float minScale = MIN_BITMAP_SHORT_SIDE / (float) shortSide;
                // A short side of 360 px or less would need enlarging to reach the minimum, so no
                // scaling is done. For example, 3000x300 gives a minScale of 1.2 and stays at full
                // size.
                if (minScale >= 1.0f) {
                    return 1.0f;
                }
                return minScale;
            }
        }
        return scale;
    }

    @Nullable
    private static Bitmap compressBitmap(@Nullable Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return bitmap;
        }
        
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= 0 || height <= 0) {
            return bitmap;
        }
        
        float scale = calculateScale(width, height);
        // The 0.999 threshold treats a scale that only differs from 1.0 through float rounding as
        // no scaling.
        boolean needsScaling = scale < 0.999f;
        Bitmap.Config currentConfig = bitmap.getConfig();
        boolean needsConfigChange = currentConfig != COMPRESSED_CONFIG;
        
        if (!needsScaling && !needsConfigChange) {
            return bitmap;
        }

        Bitmap scaledBitmap = null;
        try {
            // Here the sizes are truncated with an int cast, while captureFromView rounds them.
            int targetWidth = Math.max(1, (int) (width * scale));
            int targetHeight = Math.max(1, (int) (height * scale));
            
            scaledBitmap = Bitmap.createBitmap(targetWidth, targetHeight, COMPRESSED_CONFIG);
            Canvas canvas = new Canvas(scaledBitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            
            Rect srcRect = new Rect(0, 0, width, height);
            Rect dstRect = new Rect(0, 0, targetWidth, targetHeight);
            canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
        } catch (OutOfMemoryError e) {
            if (scaledBitmap != null) {
                scaledBitmap.recycle();
            }
            return bitmap;
        } catch (Exception e) {
            if (scaledBitmap != null) {
                scaledBitmap.recycle();
            }
            return bitmap;
        }
        // The source is recycled only after it has been drawn into the new bitmap. The caller must
        // not touch the old reference after this.
        bitmap.recycle();
        return scaledBitmap;
    }

    private static void notifySuccess(@NonNull ScreenshotCallback callback, @NonNull Bitmap source) {
        ThreadManager.asyncExecute(new Runnable() {
            @Override
            public void run() {
                // Compression happens inside the posted task, so onSuccess receives the possibly
                // replaced bitmap, never the recycled source.
                Bitmap result = compressBitmap(source);
                callback.onSuccess(result);
            }
        });
    }

    private static void notifyError(@NonNull ScreenshotCallback callback, int errorCode, @NonNull String message, @Nullable Throwable throwable) {
        ThreadManager.asyncExecute(new Runnable() {
            @Override
            public void run() {
                callback.onError(errorCode, message);
            }
        });
    }

    private static Handler createPixelCopyHandler() {
        HandlerThread handlerThread = new HandlerThread("dirichlet_pixel_copy");
        handlerThread.start();
        return new Handler(handlerThread.getLooper());
    }
}
