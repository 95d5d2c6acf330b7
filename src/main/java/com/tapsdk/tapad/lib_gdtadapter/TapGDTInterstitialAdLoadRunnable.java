/*
 * Loads a GDT interstitial ad and wraps it as TapGDTInterstitialInnerAd. loadAd checks that the
 * network SDK has started and then creates the UnifiedInterstitialAD with a listener. On receipt
 * the listener wraps the ad and reports it, and it forwards exposure, click, close and render
 * events to the wrapper's listener. The insert style in the config chooses between a normal load
 * and a full-screen load, and the wrapper's innerShow uses the same test to pick the matching show
 * call.
 */
package com.tapsdk.tapad.lib_gdtadapter;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.util.AdError;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.IAdIpc;
import com.tapsdk.tapad.group.ads.DirichletInterstitialInnerAd;
import com.tapsdk.tapad.group.model.InterstitialAdLoadRunnable;

import java.util.Collections;

@Keep
public class TapGDTInterstitialAdLoadRunnable extends InterstitialAdLoadRunnable {

    /**
     * Holds the loader from the latest loadAd call.
     */
    UnifiedInterstitialAD interstitialAD;
    /**
     * Null until onADReceive, so each callback below skips events that arrive before the wrapper
     * exists.
     */
    TapGDTInterstitialInnerAd ad;

    @Override
    protected void loadAd(@NonNull Context context, @NonNull DirichletAdRequest request, @NonNull IAdIpc.IAdLoadListener<DirichletInterstitialInnerAd> listener) {
        if (!TapGDTManagerHolder.initSuccess.get()) {
            listener.onLoadFail(9999, "gdt sdk not init");
            return;
        }
        final UnifiedInterstitialAD[] loader = new UnifiedInterstitialAD[1];
        // The context is cast to Activity here with no type check, because the interstitial
        // constructor takes an Activity.
        interstitialAD = loader[0] = new UnifiedInterstitialAD((Activity) context, config.getNetworkSpaceId(), new UnifiedInterstitialADListener() {
            @Override
            public void onADReceive() {
                // The wrapper registers its video media listener in its constructor, so video
                // callbacks are connected as soon as the ad is received.
                ad = new TapGDTInterstitialInnerAd(loader[0]);
                listener.onLoadSuccess(Collections.singletonList(ad));
            }

            @Override
            public void onVideoCached() {
            }

            @Override
            public void onNoAD(AdError adError) {
                listener.onLoadFail(adError.getErrorCode(), adError.getErrorMsg());
            }

            @Override
            public void onADOpened() {
            }

            @Override
            public void onADExposure() {
                if (ad != null) {
                    // No view is passed, because an interstitial shows in its own window.
                    ad.getListener().onShow(ad, null);
                }
            }

            @Override
            public void onADClicked() {
                if (ad != null) {
                    ad.getListener().onClick(ad, null, null);
                }
            }

            @Override
            public void onADLeftApplication() {

            }

            @Override
            public void onADClosed() {
                if (ad != null) {
                    ad.getListener().onClose(ad);
                }
            }

            @Override
            public void onRenderSuccess() {
                if (ad != null) {
                    ad.getListener().onRenderSuccess(ad, null, 0, 0);
                }
            }

            @Override
            public void onRenderFail() {
                if (ad != null) {
                    // The render failure carries no detail, so -1 and an empty message are sent.
                    ad.getListener().onRenderFail(ad, null, -1, "");
                }
            }
        });
        // Style 1 uses loadAD and any other value uses loadFullScreenAD.
        // TapGDTInterstitialInnerAd.innerShow makes the same test, so a normal load is shown with
        // show and a full-screen load with showFullScreenAD.
        if (config.getInsertStyle() == 1) {
            interstitialAD.loadAD();
        } else {
            interstitialAD.loadFullScreenAD();
        }
    }
}
