/*
 * Loads a Tap rewarded video ad and reports it through the IAdIpc load listener, using the
 * per-Context TapAdNative cache that the other runnables share in TapTapADNManagerHolder. Unlike
 * the other ad types, the request also carries the reward amount and name, the query, the user id
 * and extra1 from the DirichletAdRequest. Success is reported from whichever of the load and
 * cached callbacks arrives first.
 */
package com.tapsdk.tapad.adapter;

import android.content.Context;

import androidx.annotation.NonNull;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapRewardVideoAd;
import com.tapsdk.tapad.group.AdLoadRunnable;
import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.IAdIpc;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;
import com.tapsdk.tapad.lib_tapadadapter.TapTapADNManagerHolder;

public class TapTapADNRewardedAdLoadRunnable extends AdLoadRunnable<DirichletRewardVideoAd> {
    public AdNetworkType getAdNetworkType() {
        return AdNetworkType.AD_TAP;
    }

    protected void loadAd(@NonNull Context context, @NonNull DirichletAdRequest request, @NonNull final IAdIpc.IAdLoadListener<DirichletRewardVideoAd> listener) {
        TapAdNative tan;
        if (!TapTapADNManagerHolder.tapAdNativeMap.containsKey(context)) {
            tan = TapAdManager.get().createAdNative(context);
            TapTapADNManagerHolder.tapAdNativeMap.put(context, tan);
        } else {
            tan = TapTapADNManagerHolder.tapAdNativeMap.get(context);
        }
        // No request is made without a TapAdNative, and the failure uses code 9999.
        if (tan == null) {
            listener.onLoadFail(9999, "tapAdNative is null");
            return;
        }

        // A space id that is not a decimal long makes Long.parseLong throw NumberFormatException
        // here, before any listener call.
        tan.loadRewardVideoAd(new AdRequest.Builder()
                        .withSpaceId(Long.parseLong(super.config.getNetworkSpaceId()))
                        .withRewardAmount(request.rewardAmount)
                        .withRewardName(request.rewardName)
                        .withQuery(request.query)
                        .withUserId(request.userId)
                        .withExtra1(request.extra1).build()
                , new TapAdNative.RewardVideoAdListener() {

                    // Holds the first ad delivered, so a load callback followed by a cached
                    // callback reports success once: the second call finds ad already set and does
                    // nothing. volatile makes the write visible to a callback running on another
                    // thread.
                    volatile TapRewardVideoAd ad;

                    @Override
                    public void onError(int code, String message) {
                        listener.onLoadFail(code, message);
                    }

                    @Override
                    public void onRewardVideoCached(TapRewardVideoAd ad) {
                        if (this.ad == null) {
                            this.ad = ad;
                            listener.onLoadSuccess(AdResultWrapper.wrap(new TapRewardVideoVideoAdImpl(ad)));
                        }
                    }

                    @Override
                    public void onRewardVideoAdLoad(TapRewardVideoAd ad) {
                        if (this.ad == null) {
                            this.ad = ad;
                            listener.onLoadSuccess(AdResultWrapper.wrap(new TapRewardVideoVideoAdImpl(ad)));
                        }
                    }
                });
    }
}
