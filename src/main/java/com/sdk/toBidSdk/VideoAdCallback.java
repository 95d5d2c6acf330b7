package com.sdk.toBidSdk;

import java.util.function.BiConsumer;

/**
 * One play's outcome for WMVideoAd: on close it runs the success action if the ad rewarded and
 * the close action otherwise (the rule of RewardAdRouter's TapADN route); a load or play error runs
 * the failed action with the message and code.
 */
public class VideoAdCallback {
    private final Runnable onSuccess;
    private final Runnable onClose;
    private final BiConsumer<String, Integer> onFailed;
    private boolean rewarded = false;

    public VideoAdCallback(Runnable onSuccess, Runnable onClose, BiConsumer<String, Integer> onFailed) {
        this.onSuccess = onSuccess;
        this.onClose = onClose;
        this.onFailed = onFailed;
    }

    public void onRewarded(boolean isReward) {
        rewarded = isReward;
    }

    public void onAdClosed() {
        (rewarded ? onSuccess : onClose).run();
    }

    public void onAdLoadFailed(String message, int code) {
        onFailed.accept(message, code);
    }

    public void onAdPlayError(String message, int code) {
        onFailed.accept(message, code);
    }

    public void onAdLoadSuccess() {
    }

    public void onAdPlayStart() {
    }

    public void onAdPlayEnd() {
    }

    public void onAdPlayClick() {
    }
}
