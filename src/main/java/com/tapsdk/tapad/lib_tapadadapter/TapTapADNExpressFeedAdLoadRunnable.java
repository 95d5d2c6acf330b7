/*
 * Loads a TapAd express feed ad for the aggregation layer. It gets the per-Context TapAdNative
 * from TapTapADNManagerHolder and builds an AdRequest from the configured network space id and the
 * request's query and minaId. It then calls loadFeedAd with an ExpressFeedLoadCallback that wraps
 * the caller's listener.
 */
package com.tapsdk.tapad.lib_tapadadapter;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.IAdIpc;
import com.tapsdk.tapad.group.ads.DirichletExpressFeedInnerAd;
import com.tapsdk.tapad.group.model.ExpressFeedAdLoadRunnable;

@Keep
public class TapTapADNExpressFeedAdLoadRunnable extends ExpressFeedAdLoadRunnable {
    @Override
    public void loadAd(@NonNull Context context, @NonNull DirichletAdRequest mAdRequest, @NonNull IAdIpc.IAdLoadListener<DirichletExpressFeedInnerAd> load) {
        TapAdNative tapAdNative = TapTapADNManagerHolder.getOrCreateAdNative(context);
        if (tapAdNative == null) {
            // A null TapAdNative only arises from a null context; the failure goes to the listener
            // with code 9999 and no request is built.
            load.onLoadFail(9999, "tapAdNative is null");
            return;
        }
        AdRequest adRequest = new AdRequest.Builder()
                .withSpaceId(Long.parseLong(config.getNetworkSpaceId()))
                .withQuery(mAdRequest.query)
                .withMinaId(mAdRequest.minaId)
                .build();
        tapAdNative.loadFeedAd(adRequest, new ExpressFeedLoadCallback(load));
    }
}
