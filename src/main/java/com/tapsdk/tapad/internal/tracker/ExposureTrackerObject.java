package com.tapsdk.tapad.internal.tracker;

import android.view.View;

import com.tapsdk.tapad.InteractionTracker;

import java.lang.ref.WeakReference;

/**
 * The exposure reporting of one ad's tracker object, bound to the view that shows the ad. When enabled it
 * replaces the plain view-monitor pings; reporting also tells the owner's showListener that the ad was seen.
 * Nothing enables it, the passive reports or a custom delay unless the ad's settings do (none set them here).
 */
public class ExposureTrackerObject {
    public final TapADTrackerObject owner;
    public boolean enabled;
    public boolean passiveEnabled;
    public boolean customDelayEnabled;
    public int customDelay;
    public WeakReference<View> viewRef;

    public ExposureTrackerObject(TapADTrackerObject owner) {
        this.owner = owner;
    }

    public void bindView(View view) {
        this.viewRef = new WeakReference<>(view);
    }

    public void trackExposure() {
        InteractionTracker.trackAll(owner.adInfo.viewMonitorUrls, null, owner.adInfo.getViewMonitorHeaderListWrapper());
        if (owner.showListener != null) owner.showListener.run();
    }

    public void reportPassiveExposure() {
        trackExposure();
    }
}
