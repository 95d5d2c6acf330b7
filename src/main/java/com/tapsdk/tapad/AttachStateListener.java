/*
 * Pauses the host's visibility tracker when the view leaves its window and resumes it when the
 * view is reattached, but only if the tracker is flagged active.
 */
package com.tapsdk.tapad;

import android.view.View;

public final class AttachStateListener implements View.OnAttachStateChangeListener {

  public final AdHost host;

  public AttachStateListener(AdHost host) {
    this.host = host;
  }

  @Override
  public void onViewAttachedToWindow(View v) {
    VisibilityTracker visibilityTracker = host.visibilityTracker;
    if (visibilityTracker != null && visibilityTracker.active) {
      visibilityTracker.resume();
    }
  }

  @Override
  public void onViewDetachedFromWindow(View v) {
    VisibilityTracker visibilityTracker = host.visibilityTracker;
    // Pausing happens whether or not the tracker is active.
    if (visibilityTracker != null) {
      visibilityTracker.pause();
    }
  }
}
