/*
 * Loads a TapAd interstitial ad for the aggregation layer. It gets the TapAdNative cached for this
 * Context and builds an AdRequest from the configured network space id plus the request's minaId
 * and query. It then calls loadInterstitialAd with an InterstitialLoadCallback that wraps the
 * caller's listener.
 */
package com.tapsdk.tapad.lib_tapadadapter;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.IAdIpc;
import com.tapsdk.tapad.group.ads.DirichletInterstitialInnerAd;
import com.tapsdk.tapad.group.model.InterstitialAdLoadRunnable;

@Keep
public class TapTapADNInterstitialAdLoadRunnable extends InterstitialAdLoadRunnable {
    @Override
    public void loadAd(@NonNull Context context, @NonNull DirichletAdRequest mAdRequest, @NonNull IAdIpc.IAdLoadListener<DirichletInterstitialInnerAd> load) {
        TapAdNative tapAdNative = TapTapADNManagerHolder.getOrCreateAdNative(context);
        if (tapAdNative == null) {
            // Reached only when context is null, because getOrCreateAdNative otherwise creates an
            // instance; the listener gets code 9999 and the method returns early.
            load.onLoadFail(9999, "tapAdNative is null");
            return;
        }
        AdRequest adRequest = new AdRequest.Builder()
                .withSpaceId(Long.parseLong(config.getNetworkSpaceId()))
                .withMinaId(mAdRequest.minaId)
                .withQuery(mAdRequest.query)
                .build();
        tapAdNative.loadInterstitialAd(adRequest, new InterstitialLoadCallback(load));
    }
}
