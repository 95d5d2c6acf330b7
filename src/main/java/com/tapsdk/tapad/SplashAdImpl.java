/*
 * Splash ad that builds its view from the ad's render style and places it either in an activity's
 * content frame or in a given container. Both show paths pass through AdShowDebouncer under the
 * ad's trackId and remove the previous splash view first. Bid price, expiry and media extras come
 * straight from AdInfo, and win and loss notices go to the owning TapAdNativeImpl.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.Map;

/**
 * Splash Ad Implementation
 */
public final class SplashAdImpl implements TapSplashAd {

    public final TapAdNativeImpl owner;
    public final AdInfo adInfo;
    public AdInteractionListener listener;
    public View splashView;

    public SplashAdImpl(TapAdNativeImpl owner, AdInfo adInfo) {
        this.owner = owner;
        this.adInfo = adInfo;
    }

    @Override
    public final boolean isValid() {
        // expireTime is multiplied by 1000 before the comparison with Clock.now();
        // getExpirationTimestamp returns the unscaled value.
        return adInfo.expireTime * 1000L > Clock.now();
    }

    @Override
    public final void dispose() {
        // Any throwable from destroyView is swallowed so that the listener is still cleared.
        try {
            destroyView();
        } catch (Throwable e) {
        }
        listener = null;
    }

    @Override
    public final View getSplashView(Activity activity) {
        // A styleType of 1 selects the image layout; every other value uses the default layout,
        // and each gets the listener as it is at build time.
        boolean shouldUseImage = adInfo.renderStyles.styleType == 1;
        if (shouldUseImage) {
            splashView = new ImageSplashLayout(activity, adInfo, listener).rootView;
        } else {
            splashView = new DefaultSplashLayout(activity, adInfo, listener).rootView;
        }
        return splashView;
    }

    @Override
    public final void show(Activity activity) {
        // When the debouncer refuses, nothing changes, and any existing splash view stays where it
        // is.
        if (!AdShowDebouncer.allowShow(AdType.SplashAd, adInfo.trackId)) {
            return;
        }
        // Detaches the previous view before a new one is built and added to android.R.id.content.
        destroyView();
        View view = getSplashView(activity);
        FrameLayout content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        content.addView(view);

    }

    @Override
    public final void destroyView() {
        if (splashView != null && splashView.getParent() != null) {
            ((ViewGroup) splashView.getParent()).removeView(splashView);
        }

        splashView = null;
    }

    @Override
    public final void setSplashInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    @Override
    public final long getPrice() {
        return adInfo.bidPrice;
    }

    @Override
    public final void show(ViewGroup container) {
        if (!AdShowDebouncer.allowShow(AdType.SplashAd, adInfo.trackId)) {
            return;
        }
        // Only detaches the old view here; splashView is then replaced by the newly built layout.
        if (splashView != null) {
            ViewGroup parent = (ViewGroup) splashView.getParent();
            if (parent != null) {
                parent.removeView(splashView);
            }
        }

        boolean shouldUseImage = adInfo.renderStyles.styleType == 1;
        if (shouldUseImage) {
            splashView = new ImageSplashLayout(container.getContext(), adInfo, listener).rootView;
        } else {
            splashView = new DefaultSplashLayout(container.getContext(), adInfo, listener).rootView;
        }
        container.addView(splashView);
    }

    @Override
    public final Map<String, Object> getMediaExtraInfo() {
        return adInfo.mediaExtraInfoMap;
    }

    @Override
    public final long getExpirationTimestamp() {
        return adInfo.expireTime;
    }

    @Override
    public final void sendWinNotification(Map<String, Object> map) {
        // Win and loss share reportBiddingResult and differ only in the boolean flag.
        this.owner.reportBiddingResult(AdType.SplashAd, true, adInfo, map);
    }

    @Override
    public final void sendLossNotification(Map<String, Object> map) {
        this.owner.reportBiddingResult(AdType.SplashAd, false, adInfo, map);
    }

}
