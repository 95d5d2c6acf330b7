/*
 * Computes the point for a keyframe at a given progress, either from the callback held in field e
 * or by straight-line interpolation between the keyframe's start and end points.
 */
package com.tapsdk.tapad;

import android.graphics.PointF;

import java.util.List;

public final class PointKeyframeAnimation extends ec {

    /**
     * One instance reused for every interpolated result, so a returned point changes on the next
     * call.
     */
    public final PointF g = new PointF();

    public PointKeyframeAnimation(List list) {
        super(list);
    }

    /**
     * Both end values must be present or IllegalStateException is thrown. A non-null callback
     * result is returned as it is, and otherwise each axis is interpolated, so start (0,0), end
     * (10,20) and progress 0.25 give (2.5, 5).
     */
    @Override
    public final Object a(dc keyframe, float keyframeProgress) {
        PointF start = (PointF) keyframe.b;
        PointF end = (PointF) keyframe.c;
        if (start == null || end == null) {
            throw new IllegalStateException("Missing values for keyframe.");
        }

        qd<PointF> callback = this.e;
        if (callback != null) {
            c();
            PointF value = (PointF) callback.a(start, end);
            if (value != null) {
                return value;
            }
        }
        g.set((start.x + (keyframeProgress * (end.x - start.x))), start.y + (keyframeProgress * (end.y - start.y)));
        return g;
    }
}
