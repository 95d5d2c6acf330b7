package com.tapsdk.tapad.internal.runtime;

import android.content.Context;
import android.view.SurfaceView;

/** The SurfaceView that VideoContainerView plays into; remembers the video size it was laid out for. */
public final class VideoSurfaceView extends SurfaceView {
    public int videoWidth;
    public int videoHeight;

    public VideoSurfaceView(Context context) {
        super(context);
    }
}
