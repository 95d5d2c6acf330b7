/*
 * Relays shortcut pin results to the stub portrait activity. A failure goes, with its message, to
 * handlePinFailure, and a success goes to the activity's pinController.
 */
package com.tapsdk.tapad;

import androidx.annotation.Nullable;

import com.tapsdk.tapad.stub.activity.Stub_Standard_Portrait_Activity;

public final class SplashActivityCallback implements ShortcutPinner.PinCallback {
    public final Stub_Standard_Portrait_Activity activity;

    public SplashActivityCallback(Stub_Standard_Portrait_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFailure(@Nullable String message) {
        activity.handlePinFailure(message);
    }

    @Override
    public final void onSuccess() {
        activity.pinController.onPinSuccess();
    }
}
