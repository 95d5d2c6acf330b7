package com.tapsdk.tapad.internal.runtime;

/** The view side of an ad surface (DirichletViewManager), attached to its SurfaceSession. */
public interface Renderer {

    void dismissAllOverlays();

    interface TouchCallback {
        void onTouch(int action, float x, float y, float rawX, float rawY, int pointerId, int pointerIndex,
                     int pointerCount, long eventTime);
    }
}
