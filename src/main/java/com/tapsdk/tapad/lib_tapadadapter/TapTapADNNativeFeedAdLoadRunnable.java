/*
 * Loads a TapAd native feed ad for the aggregation layer. It gets the per-Context TapAdNative from
 * TapTapADNManagerHolder and builds an AdRequest from the configured network space id and the
 * request's minaId and query. It then calls loadFeedAd with a NativeFeedLoadCallback, which,
 * unlike the other load callbacks, also receives the Context.
 */
package com.tapsdk.tapad.lib_tapadadapter;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.IAdIpc;
import com.tapsdk.tapad.group.ads.DirichletNativeFeedInnerAd;
import com.tapsdk.tapad.group.model.NativeFeedAdLoadRunnable;

@Keep
public class TapTapADNNativeFeedAdLoadRunnable extends NativeFeedAdLoadRunnable {
    @Override
    public void loadAd(@NonNull Context context, @NonNull DirichletAdRequest mAdRequest, @NonNull IAdIpc.IAdLoadListener<DirichletNativeFeedInnerAd> load) {
        TapAdNative tapAdNative = TapTapADNManagerHolder.getOrCreateAdNative(context);
        if (tapAdNative == null) {
            // A null TapAdNative only comes from a null context; the listener gets code 9999 and
            // no request is made.
            load.onLoadFail(9999, "tapAdNative is null");
            return;
        }
        AdRequest adRequest = new AdRequest.Builder()
                .withSpaceId(Long.parseLong(config.getNetworkSpaceId()))
                .withMinaId(mAdRequest.minaId)
                .withQuery(mAdRequest.query)
                .build();
        tapAdNative.loadFeedAd(adRequest, new NativeFeedLoadCallback(context, load));
    }
}
