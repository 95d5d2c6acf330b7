package com.tapsdk.tapad;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Keeps CrashReporter's foreground flag and its log of activity events (sent with a report). */
public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    public final CrashReporter reporter;
    public int started;

    public ActivityLifecycleTracker(CrashReporter reporter) {
        this.reporter = reporter;
    }

    private void log(Activity activity, String event) {
        synchronized (reporter.logBuffer) {
            reporter.logBuffer.append(activity.getClass().getName()).append(' ').append(event).append('\n');
        }
    }

    @Override public void onActivityCreated(Activity activity, Bundle state) { log(activity, "created"); }

    @Override public void onActivityStarted(Activity activity) {
        started++;
        reporter.foreground = true;
        log(activity, "started");
    }

    @Override public void onActivityResumed(Activity activity) { log(activity, "resumed"); }

    @Override public void onActivityPaused(Activity activity) { log(activity, "paused"); }

    @Override public void onActivityStopped(Activity activity) {
        if (started > 0) started--;
        reporter.foreground = started > 0;
        log(activity, "stopped");
    }

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }

    @Override public void onActivityDestroyed(Activity activity) { log(activity, "destroyed"); }
}
