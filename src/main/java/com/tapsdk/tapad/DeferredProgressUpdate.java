/*
 * Moves the animator's frame range to start at progress once the drawable has a composition. While
 * the composition is null, it queues a fresh copy of itself on pendingUpdates to run later.
 */
package com.tapsdk.tapad;

public final class DeferredProgressUpdate implements DrawableHost.PendingUpdate {

  public final DrawableHost target;
  public final int progress;

  public DeferredProgressUpdate(DrawableHost drawable, int progress) {
    this.target = drawable;
    this.progress = progress;
  }

  @Override
  public void run() {
    final DrawableHost drawable = target;
    final int progress = this.progress;

    if (drawable.composition == null) {
      drawable.pendingUpdates.add(new DeferredProgressUpdate(drawable, progress));
    } else {
      FrameAnimator animator = drawable.animator;
      animator.setFrameRange(progress, (int) animator.maxFrame);
    }
  }
}
