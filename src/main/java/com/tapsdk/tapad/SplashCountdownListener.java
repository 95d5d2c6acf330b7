/*
 * Listens to a splash countdown timer. Each tick shows the remaining whole seconds, never below 1,
 * on the host's skip view. On close it marks the host closed, tracks a close event when the ad has
 * track-back data, finishes the splash through the host callback, dismisses all APK action
 * dialogs, and stops and releases the media player.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.Map;

/**
 * 倒计时监听器
 */
public final class SplashCountdownListener implements CountdownTimer.Listener {

    public final AdInfo adInfo;

    public final String splashType;
    public final SplashSkipController host;

    public SplashCountdownListener(SplashSkipController host, AdInfo adInfo, String splashType) {
        this.host = host;
        this.adInfo = adInfo;
        this.splashType = splashType;
    }

    @Override
    public final void onClose() {
        host.closed.set(true);
        SplashSkipController controller = host;
        AdInfo info = adInfo;
        String type = splashType;
        if (info != null && info.trackBackData != null) {
            // The close event is sent only when trackBackData exists, and it records the close
            // time in milliseconds and the splash type.
            Map<String, Object> params = (new ParamBuilder()).trackBackData(info.trackBackData.data).trackId(info.trackId).put("close_time", System.currentTimeMillis()).put("splash_type", type).build();
            AdTracker.getInstance().trackEvent("56ac06f7", params);
        }

        SplashSkipController.Callback callback = controller.callback;
        if (callback != null) {
            // The callback is expected to be a SplashAdController.SkipCallback; a callback of any
            // other type fails this cast.
            SplashAdController splash = ((SplashAdController.SkipCallback) callback).outer;
            splash.finishSplash();
            ApkActionDialogManager.Holder.INSTANCE.dismissAll();
            if (splash.mediaController != null) {
                SplashMediaController media = splash.mediaController;
                // The media controller is marked inactive before its player is stopped and
                // released.
                media.active.set(false);
                if (media.player != null) {
                    media.player.stop();
                    media.player.release();
                }
            }
        }
    }

    @Override
    public final void onCountdown(long remainingMillis) {
        String label;
        if (host.skipView != null && host.timer != null) {

            // The remaining time is rounded up to whole seconds with a minimum of 1: 2300 ms shows
            // 3, and 0 ms shows 1.
            label = TextUtil.appendInt("跳过 ", Math.max(
                    (int) Math.ceil((float) remainingMillis * 1.0F / 1000.0F), 1));

            host.skipView.updateText(label);

        }
        SplashSkipController.Callback callback = host.callback;
    }
}
