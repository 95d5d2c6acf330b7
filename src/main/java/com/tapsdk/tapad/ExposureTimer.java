/*
 * Counts down an ad exposure in one-second steps, writing the remaining time into the shared
 * ExposureOwner and forwarding each tick and the finish to the owner's listener. At 2500 ms
 * remaining it reports the exposure, and at 2000 ms it posts one delayed message to the owner's
 * handler. The owner's exposureReported and tickPending flags make each of these happen only once
 * per owner.
 */
package com.tapsdk.tapad;

import android.os.CountDownTimer;
import android.os.Message;

import com.tapsdk.tapad.internal.tracker.ExposureTrackerObject;
import com.tapsdk.tapad.internal.tracker.TapADTrackerObject;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.HashMap;

public final class ExposureTimer extends CountDownTimer {
    public final ExposureOwner owner;
    public final AdInfo adInfo;

    public ExposureTimer(ExposureOwner exposureOwner, long j, AdInfo adInfo) {
        super(j, 1000L);
        this.owner = exposureOwner;
        this.adInfo = adInfo;
    }

    @Override // android.os.CountDownTimer
    public final void onFinish() {
        ExposureOwner exposureOwner = this.owner;
        exposureOwner.remainingMillis = 0L;
        exposureOwner.listener.onFinish();
    }

    @Override // android.os.CountDownTimer
    public final void onTick(long j) {
        ExposureOwner exposureOwner = this.owner;
        exposureOwner.remainingMillis = j;
        exposureOwner.listener.onTick(j);
        // Ticks come about a second apart, so in a 5000 ms countdown a tick near 3000 ms does not
        // qualify, and the next one, near 2000 ms, passes both this check and the 2000 ms one
        // below. A countdown of 2500 ms or less reports on its first tick.
        if (j <= 2500) {
            ExposureOwner exposureOwner2 = this.owner;
            if (!exposureOwner2.exposureReported) {
                // The flag is set before tracking, so even if the tracker call throws, the next
                // tick does not report again.
                exposureOwner2.exposureReported = true;
                HashMap hashMap = new HashMap();
                hashMap.put("duration", String.valueOf(2500));
                AdInfo adInfo = this.adInfo;
                TapADTrackerObject tapADTrackerObject = adInfo.tapADTrackerObject;
                if (tapADTrackerObject != null) {
                    ExposureTrackerObject exposureTrackerObject = tapADTrackerObject.exposureTrackerObject;
                    // An enabled exposure tracker on the ad is used instead of the view-monitor
                    // URLs; without one, the URLs are sent with the duration parameter and the
                    // ad's header wrapper.
                    if (exposureTrackerObject != null && exposureTrackerObject.enabled) {
                        exposureTrackerObject.trackExposure();
                    } else {
                        InteractionTracker.TrackerHolder.instance.trackAll(adInfo.viewMonitorUrls, hashMap, adInfo.getViewMonitorHeaderListWrapper());
                    }
                } else {
                    InteractionTracker.TrackerHolder.instance.trackAll(adInfo.viewMonitorUrls, hashMap, adInfo.getViewMonitorHeaderListWrapper());
                }
            }
        }
        if (j <= 2000) {
            ExposureOwner exposureOwner3 = this.owner;
            if (exposureOwner3.tickPending) {
                exposureOwner3.tickPending = false;
                this.owner.handler.sendMessageDelayed(Message.obtain(), 1000L);
            }
        }
    }
}
