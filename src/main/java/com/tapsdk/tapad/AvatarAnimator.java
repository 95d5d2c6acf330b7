/*
 * Runnable that moves a view's progress toward a target by 0.01 every 40 ms, redrawing each step
 * at a fixed alpha, then does a final draw and clears the view's animating flag.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.internal.ui.views.video.AvatarSurfaceView;

public final class AvatarAnimator implements Runnable {
    public final AvatarSurfaceView view;
    public final float target;
    public final int alpha;

    public AvatarAnimator(AvatarSurfaceView view, float target, int alpha) {
        this.view = view;
        this.target = target;
        this.alpha = alpha;
    }

    @Override
    public final void run() {
        // Example: from 0.5 to a target of 0.6 takes about ten steps, roughly 400 ms; float
        // rounding can add one step.
        if (this.view.progress < target) {
            this.view.progress += 0.01f;
            this.view.draw(this.view.progress, alpha);
            this.view.handler.postDelayed(this, 40);
        } else {
            this.view.draw(this.view.progress, alpha);
            this.view.animating.set(false);
        }
    }
}
