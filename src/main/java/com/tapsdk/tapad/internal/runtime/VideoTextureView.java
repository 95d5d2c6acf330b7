/*
 * Wraps each new SurfaceTexture in a Surface, releasing the previous one first, and passes it to
 * the registered callback. When the texture is destroyed, the Surface is released and TextureView
 * frees the texture. At most one Surface is held at a time; videoWidth and videoHeight are plain
 * fields for the container.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

/**
 * The TextureView that VideoContainerView plays into. It turns its texture into a {@link Surface}
 * for the player and hands it to the {@link SurfaceReadyCallback}.
 */
public final class VideoTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    public int videoWidth;
    public int videoHeight;
    public SurfaceReadyCallback surfaceReadyCallback;
    /**
     * The Surface wrapping the current texture; null before the texture is available and after
     * release.
     */
    public Surface surface;

    public interface SurfaceReadyCallback {
        void onSurfaceReady(Surface surface);
    }

    public VideoTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public void setSurfaceReadyCallback(SurfaceReadyCallback callback) {
        surfaceReadyCallback = callback;
    }

    public void release() {
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // Releases a Surface left from an earlier texture so that at most one is alive.
        release();
        surface = new Surface(texture);
        // A callback set after this point gets no surface until the texture is available again.
        SurfaceReadyCallback callback = surfaceReadyCallback;
        if (callback != null) callback.onSurfaceReady(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        release();
        // Returning true tells TextureView to release the SurfaceTexture itself, so nothing may
        // draw into it afterwards.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
