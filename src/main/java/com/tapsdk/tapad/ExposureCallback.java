package com.tapsdk.tapad;

import java.util.Collections;

/**
 * Reports an experiment of the reward load's snapshot as exposed (RewardVideoAdController's
 * onExperimentExposure): the experiment's grouping event, keyed by the load's request id.
 */
public final class ExposureCallback implements AdSettings.Callback {
    public final AdTracker tracker;
    public final String requestKey;

    public ExposureCallback(AdTracker tracker, String requestKey) {
        this.tracker = tracker;
        this.requestKey = requestKey;
    }

    @Override
    public void onExposure(ExperimentKey experiment, String reasonTag) {
        long now = System.currentTimeMillis();
        tracker.dispatchEvent("306d9f00", AdnEventFactory.buildGroupingEvent(
                Collections.singletonList(experiment), String.valueOf(now), requestKey, "", "adn", now));
    }
}
