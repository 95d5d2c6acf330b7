/*
 * Loads a Tap interstitial ad and reports the outcome through the IAdIpc load listener. It shares
 * the per-Context TapAdNative cache in TapTapADNManagerHolder with the other ad-type runnables.
 * Only the space id from the inherited config goes into the request; the DirichletAdRequest fields
 * are not read.
 */
package com.tapsdk.tapad.adapter;

import android.content.Context;

import androidx.annotation.NonNull;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapInterstitialAd;
import com.tapsdk.tapad.group.AdLoadRunnable;
import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.IAdIpc;
import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;
import com.tapsdk.tapad.lib_tapadadapter.TapTapADNManagerHolder;

public class TapTapADNInterstitialAdLoadRunnable extends AdLoadRunnable<DirichletInterstitialAd> {
    public AdNetworkType getAdNetworkType() {
        return AdNetworkType.AD_TAP;
    }

    protected void loadAd(@NonNull Context context, @NonNull DirichletAdRequest request, @NonNull final IAdIpc.IAdLoadListener<DirichletInterstitialAd> listener) {
        TapAdNative tan;
        if (!TapTapADNManagerHolder.tapAdNativeMap.containsKey(context)) {
            tan = TapAdManager.get().createAdNative(context);
            TapTapADNManagerHolder.tapAdNativeMap.put(context, tan);
        } else {
            tan = TapTapADNManagerHolder.tapAdNativeMap.get(context);
        }
        // A missing TapAdNative ends the load with code 9999 before any request is made.
        if (tan == null) {
            listener.onLoadFail(9999, "tapAdNative is null");
            return;
        }
        // Long.parseLong throws NumberFormatException if the configured space id is not a decimal
        // long.
        AdRequest adRequest = new AdRequest.Builder()
                .withSpaceId(Long.parseLong(super.config.getNetworkSpaceId()))
                .build();
        tan.loadInterstitialAd(adRequest, new TapAdNative.InterstitialAdListener() {

            @Override
            public void onError(int code, String message) {
                listener.onLoadFail(code, message);
            }

            @Override
            public void onInterstitialAdLoad(TapInterstitialAd ad) {
                // The loaded ad goes back wrapped in TapInterstitialAdImpl and AdResultWrapper.
                // Errors from the Tap SDK pass through with their own code and message.
                listener.onLoadSuccess(AdResultWrapper.wrap(new TapInterstitialAdImpl(ad)));
            }
        });
    }
}
