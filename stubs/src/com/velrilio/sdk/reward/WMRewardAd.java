package com.velrilio.sdk.reward;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.models.AdInfo;

import java.util.Arrays;
import java.util.HashMap;

import adscreen.PlaceholderAdScreen;

/**
 * Stand-in for WindMill's reward video ad. A load fills the placements listed in the system
 * property windmill.fill (comma-separated) and fails with {@link WindMillError#ERROR_AD_NO_FILL} for
 * others, on the main thread. Showing puts up the placeholder ad screen: start, then reward and end
 * once the ad has played its length, then close when its Close button is tapped.
 */
public class WMRewardAd {
    private final WMRewardAdRequest request;
    private WMRewardAdListener listener;
    private boolean ready;

    public WMRewardAd(Activity activity, WMRewardAdRequest request) {
        this.request = request;
    }

    public void setRewardedAdListener(WMRewardAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        String pid = request.placementId;
        boolean fill = Arrays.asList(System.getProperty("windmill.fill", "").split(",")).contains(pid);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fill) {
                ready = true;
                listener.onVideoAdLoadSuccess(pid);
            } else {
                listener.onVideoAdLoadError(WindMillError.ERROR_AD_NO_FILL, pid);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show(Activity activity, HashMap<String, String> options) {
        AdInfo info = new AdInfo(request.placementId);
        if (!ready) {
            listener.onVideoAdPlayError(new WindMillError(600102, "ad not ready"), request.placementId);
            return;
        }
        ready = false;
        listener.onVideoAdPlayStart(info);
        PlaceholderAdScreen.show(activity, request.placementId, new PlaceholderAdScreen.Listener() {
            @Override
            public void onPlayed() {
                listener.onVideoRewarded(info, new WMRewardInfo(true));
                listener.onVideoAdPlayEnd(info);
            }

            @Override
            public void onClosed(boolean played) {
                listener.onVideoAdClosed(info);
            }
        });
    }

    public void destroy() {
        ready = false;
    }
}
