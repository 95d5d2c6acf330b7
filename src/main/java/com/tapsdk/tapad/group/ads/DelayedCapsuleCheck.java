/*
 * Runs one delayed attach attempt for an ActivityCapsuleController; start() posts one at each
 * retry delay. It does nothing once the controller is destroyed or already has a container, so
 * only the first successful attempt mounts the capsule. After a mount, it finishes a timed-up
 * capsule's notifications or starts the tick loop, the same steps as the controller's resume path.
 */
package com.tapsdk.tapad.group.ads;

import android.os.SystemClock;

public final class DelayedCapsuleCheck implements Runnable {
    /** Controller whose capsule is attached if it is not attached yet. */
    public final ActivityCapsuleController host;

    public DelayedCapsuleCheck(ActivityCapsuleController host) {
        this.host = host;
    }

    @Override
    public void run() {
        if (!host.destroyed && host.container == null && host.attachCapsule()) {
            if (host.timeUp) {
                host.updateCapsule();
                if (!host.exposeNotified) {
                    host.exposeNotified = true;
                    host.listener.onCapsuleExposed(host);
                }
                if (!host.shownNotified) {
                    host.shownNotified = true;
                    host.listener.onCapsuleAttached(host);
                }
            } else if (!host.destroyed && !host.timeUp && host.paused) {
                host.paused = false;
                host.resumeTimeMs = SystemClock.elapsedRealtime();
                host.handler.removeCallbacks(host.tickRunnable);
                host.handler.post(host.tickRunnable);
            }
        }
    }
}
