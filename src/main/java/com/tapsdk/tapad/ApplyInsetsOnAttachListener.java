/*
 * On its first attachment to a window, the listener unregisters itself and asks the view to
 * reapply window insets; detach is ignored.
 */
package com.tapsdk.tapad;

import android.view.View;

public final class ApplyInsetsOnAttachListener implements View.OnAttachStateChangeListener {
        @Override
        public final void onViewAttachedToWindow(View v) {
            v.removeOnAttachStateChangeListener(this);
            v.requestApplyInsets();
        }

        @Override
        public final void onViewDetachedFromWindow(View v) {

        }
    }
