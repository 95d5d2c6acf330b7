/*
 * Runnable that passes its captured activity and an always-true flag to
 * ActivityHelper.ActivityLauncher.resume whenever it is run.
 */
package com.tapsdk.tapad;

import android.app.Activity;

public final class ActivityResumeTask implements Runnable {

    public final Activity activity;
    public final boolean enabled;

    public ActivityResumeTask(Activity activity) {
        this.activity = activity;
        this.enabled = true;
    }

    @Override
    public final void run() {
        ActivityHelper.ActivityLauncher.resume(activity, enabled);
    }
    
}
