package com.velrilio.sdk.banner;

import com.velrilio.sdk.WindMillError;

/** Stand-in for WindMill's banner listener. */
public interface WMBannerAdListener {
    void onAdLoadSuccess(String placementId);

    void onAdLoadError(WindMillError error, String placementId);

    void onAdShown(String placementId);

    void onAdClicked(String placementId);

    void onAdClosed(String placementId);
}
