package com.tapsdk.tapad;

/**
 * Load listener of a wasm reward load (TapAdNativeImpl.tryWasmRewardLoad): a loaded controller
 * reaches the media as a RewardVideoAdHandle (loaded and cached at once); a failure goes to the
 * error callback, which runs the Java reward path instead.
 */
public final class WasmRewardListener implements RewardVideoAdController.LoadListener {
    public final RewardVideoAdController controller;
    public final TapAdNative.RewardVideoAdListener listener;
    public final RewardVideoAdController.ErrorCallback errorCallback;

    public WasmRewardListener(RewardVideoAdController controller, TapAdNative.RewardVideoAdListener listener,
                              RewardVideoAdController.ErrorCallback errorCallback) {
        this.controller = controller;
        this.listener = listener;
        this.errorCallback = errorCallback;
    }

    @Override
    public void onLoaded(RewardVideoAdController loaded) {
        RewardVideoAdController.RewardVideoAdHandle ad = new RewardVideoAdController.RewardVideoAdHandle(loaded);
        listener.onRewardVideoAdLoad(ad);
        listener.onRewardVideoCached(ad);
    }

    @Override
    public void onLoadFailed(Exception error, boolean timeout) {
        errorCallback.accept(error);
    }
}
