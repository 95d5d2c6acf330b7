/*
 * Forwards the close tap of a NotificationFrameLayout to the landscape stub activity's action
 * handler as action code 16, passing the activity itself along.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.internal.reward.views.NotificationFrameLayout;
import com.tapsdk.tapad.stub.activity.Stub_Standard_Landscape_Activity;

public final class CloseButtonListener implements NotificationFrameLayout.CloseListener {
    public final Stub_Standard_Landscape_Activity activity;

    public CloseButtonListener(Stub_Standard_Landscape_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClose() {
        activity.actionHandler.handle(activity, 16);
    }
}
