/*
 * Loads a TapAd banner for the aggregation layer. It gets the TapAdNative cached for this Context
 * from TapTapADNManagerHolder and builds an AdRequest from the configured network space id plus
 * the request's minaId and query. It then passes the request to loadBannerAd with a
 * BannerLoadCallback that wraps the caller's listener.
 */
package com.tapsdk.tapad.lib_tapadadapter;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.IAdIpc;
import com.tapsdk.tapad.group.ads.DirichletBannerInnerAd;
import com.tapsdk.tapad.group.model.BannerAdLoadRunnable;

@Keep
public class TapTapADNBannerLoadRunnable extends BannerAdLoadRunnable {
    @Override
    public void loadAd(@NonNull Context context, @NonNull DirichletAdRequest mAdRequest, @NonNull IAdIpc.IAdLoadListener<DirichletBannerInnerAd> load) {
        TapAdNative tapAdNative = TapTapADNManagerHolder.getOrCreateAdNative(context);
        if (tapAdNative == null) {
            // getOrCreateAdNative returns null only for a null context, so this reports code 9999
            // to the listener instead of attempting a load.
            load.onLoadFail(9999, "tapAdNative is null");
            return;
        }
        AdRequest adRequest = new AdRequest.Builder()
                .withSpaceId(Long.parseLong(config.getNetworkSpaceId()))
                .withMinaId(mAdRequest.minaId)
                .withQuery(mAdRequest.query)
                .build();
        tapAdNative.loadBannerAd(adRequest, new BannerLoadCallback(load));
    }
}
