package com.tapsdk.tapad.internal.tracker;

import com.tapsdk.tapad.InteractionTracker;
import com.tapsdk.tapad.UrlListUtils;
import com.tapsdk.tapad.model.entities.AdInfo;

/** The click and exposure reporting bound to one ad. */
public class TapADTrackerObject {
    public final AdInfo adInfo;

    public final ExposureTrackerObject exposureTrackerObject = new ExposureTrackerObject(this);
    /** Told when the ad's exposure is reported (TapFeedAdImpl: the valid view). */
    public Runnable showListener;

    public TapADTrackerObject(AdInfo adInfo) {
        this.adInfo = adInfo;
    }

    /** Pings the ad's click monitor URLs for the given click source. */
    public void reportClick(int sourceType) {
        InteractionTracker.TrackerHolder.INSTANCE.trackClick(
                UrlListUtils.resolveUrls(sourceType, adInfo.clickMonitorUrls), null, adInfo.getClickMonitorHeaderListWrapper());
    }
}
