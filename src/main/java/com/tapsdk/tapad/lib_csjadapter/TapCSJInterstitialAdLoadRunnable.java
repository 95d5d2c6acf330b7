/*
 * Loads one CSJ full-screen video for the mediation layer's interstitial slot and answers its load
 * listener. The load fails at once when the CSJ SDK has not been initialized, fails with CSJ's
 * code and message on a load error, and otherwise succeeds with a one-item list.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.IAdIpc;
import com.tapsdk.tapad.group.ads.DirichletInterstitialInnerAd;
import com.tapsdk.tapad.group.model.InterstitialAdLoadRunnable;

import java.util.Collections;

/**
 * Loads one full-screen video as an interstitial and wraps it as a TapCSJInterstitialInnerAd (whose
 * constructor only this package can call), in the manner of the native feed loader.
 */
@Keep
public class TapCSJInterstitialAdLoadRunnable extends InterstitialAdLoadRunnable {
    @Override
    protected void loadAd(@NonNull Context context, @NonNull DirichletAdRequest request, @NonNull final IAdIpc.IAdLoadListener<DirichletInterstitialInnerAd> listener) {
        // The init check comes before any CSJ call; without a successful init the load fails with
        // code 9999 and never reaches the CSJ SDK.
        if (!TapCSJManagerHolder.initSuccess.get()) {
            listener.onLoadFail(9999, "请初始化SDK");
            return;
        }
        // The slot id is the network space id from the inherited config. A space set to preload
        // asks CSJ for a PRELOAD load, any other space for a plain LOAD.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(config.getNetworkSpaceId())
                .setAdLoadType(config.getSpaceConfig().isPreLoad() ? TTAdLoadType.PRELOAD : TTAdLoadType.LOAD)
                .build();
        TTAdSdk.getAdManager().createAdNative(context).loadFullScreenVideoAd(adSlot, new com.bytedance.sdk.openadsdk.TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                listener.onLoadFail(code, message);
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                // Success is reported as soon as the ad loads, as a list holding one wrapper; the
                // cache callback below adds nothing to it.
                listener.onLoadSuccess(Collections.singletonList(new TapCSJInterstitialInnerAd(ad)));
            }

            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
            }
        });
    }
}
