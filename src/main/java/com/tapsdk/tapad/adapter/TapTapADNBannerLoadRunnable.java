/*
 * Loads a Tap banner ad for the group layer's ad pipeline and reports the outcome through the
 * IAdIpc load listener. It keeps one TapAdNative per Context in the static map in
 * TapTapADNManagerHolder, which the interstitial, rewarded and splash runnables also use, so every
 * ad type loaded from one Context shares one instance.
 */
package com.tapsdk.tapad.adapter;

import android.content.Context;

import androidx.annotation.NonNull;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapBannerAd;
import com.tapsdk.tapad.group.AdLoadRunnable;
import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.IAdIpc;
import com.tapsdk.tapad.group.ads.DirichletBannerAd;
import com.tapsdk.tapad.lib_tapadadapter.TapTapADNManagerHolder;

public class TapTapADNBannerLoadRunnable extends AdLoadRunnable<DirichletBannerAd> {
    public AdNetworkType getAdNetworkType() {
        return AdNetworkType.AD_TAP;
    }

    protected void loadAd(@NonNull Context context, @NonNull DirichletAdRequest request, @NonNull final IAdIpc.IAdLoadListener<DirichletBannerAd> listener) {
        TapAdNative tan;
        // A Context that already has an entry reuses it; otherwise a new instance is created and
        // stored, even if creation returns null.
        if (!TapTapADNManagerHolder.tapAdNativeMap.containsKey(context)) {
            tan = TapAdManager.get().createAdNative(context);
            TapTapADNManagerHolder.tapAdNativeMap.put(context, tan);
        } else {
            tan = TapTapADNManagerHolder.tapAdNativeMap.get(context);
        }
        // Without a TapAdNative no request is sent, and the failure is reported with code 9999.
        if (tan == null) {
            listener.onLoadFail(9999, "tapAdNative is null");
            return;
        }

        // The space id is stored as text in the inherited config. A value that is not a decimal
        // long makes Long.parseLong throw NumberFormatException out of loadAd.
        tan.loadBannerAd(new AdRequest.Builder()
                .withSpaceId(Long.parseLong(super.config.getNetworkSpaceId()))
                .build(), new TapAdNative.BannerAdListener() {
            @Override
            public void onBannerAdLoad(TapBannerAd ad) {
                // A null banner becomes a failure with code -1, so onLoadSuccess here only
                // receives a wrapped TapBannerAdImpl.
                if (ad == null) {
                    listener.onLoadFail(-1, "bannerAd is null");
                    return;
                }
                listener.onLoadSuccess(AdResultWrapper.wrap(new TapBannerAdImpl(ad)));
            }

            @Override
            public void onError(int code, String message) {
                listener.onLoadFail(code, message);
            }

        });
    }
}
