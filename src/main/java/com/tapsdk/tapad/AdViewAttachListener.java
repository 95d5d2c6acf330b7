/*
 * Shows the feed ad overlay once its video container is attached to a window, using the activity
 * found from the presenter's context. It removes itself after the first attach. Showing is skipped
 * when an overlay dialog already exists or no unfinished activity is found.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.tapsdk.tapad.internal.feed.views.FeedAdVideoView;

public final class AdViewAttachListener implements View.OnAttachStateChangeListener {
  public final TapFeedAdImpl presenter;
  public final ViewGroup container;
  
  public AdViewAttachListener(TapFeedAdImpl bridge, FeedAdVideoView container) {
      this.presenter = bridge;
      this.container = container;
  }

  @Override
  public final void onViewAttachedToWindow(View v) {
    // Posting runs the show on a later turn of the view's message queue, after this attach
    // callback has returned.
    v.post(() -> showInActivity(container));
    container.removeOnAttachStateChangeListener(this);
  }

  @Override
  public final void onViewDetachedFromWindow(View v) {}

  private void showInActivity(ViewGroup container) {
    if (presenter.overlayDialog != null) return;
    Activity activity = ContextUtil.findActivity(presenter.contextRef.get());
    if (activity != null && !activity.isFinishing()) {
      presenter.showOverlay(activity, container);
    }
  }
}
