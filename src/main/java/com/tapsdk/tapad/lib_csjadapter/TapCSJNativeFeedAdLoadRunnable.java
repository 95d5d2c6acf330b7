/*
 * Loads bytedance feed ads for one configured slot and hands them to the aggregator listener, each
 * wrapped as a TapCSJNativeFeedInnerAd. If TapCSJManagerHolder.initSuccess is false, it fails at
 * once with code 9999 and never contacts the SDK. The slot id, ad count and preload mode come from
 * the inherited config, and the accepted image size comes from the request.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.IAdIpc;
import com.tapsdk.tapad.group.ads.DirichletNativeFeedInnerAd;
import com.tapsdk.tapad.group.model.NativeFeedAdLoadRunnable;

import java.util.ArrayList;
import java.util.List;

@Keep
public class TapCSJNativeFeedAdLoadRunnable extends NativeFeedAdLoadRunnable {
    @Override
    protected void loadAd(@NonNull Context context, @NonNull DirichletAdRequest request, @NonNull final IAdIpc.IAdLoadListener<DirichletNativeFeedInnerAd> listener) {
        if (!TapCSJManagerHolder.initSuccess.get()) {
            listener.onLoadFail(9999, "请初始化SDK");
            return;
        }

        TTAdLoadType type;
        // The space config decides between the SDK's PRELOAD and LOAD request types.
        if (config.getSpaceConfig().isPreLoad()) {
            type = TTAdLoadType.PRELOAD;
        } else {
            type = TTAdLoadType.LOAD;
        }

        AdSlot adSlot = new AdSlot
                .Builder()
                .setCodeId(config.getNetworkSpaceId())
                .setAdCount(config.getSpaceConfig().getAdsCount())
                .setImageAcceptedSize(request.expressImageAcceptedWidth, request.expressImageAcceptedHeight)
                .setAdLoadType(type)
                .build();

        TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(context);
        // SDK errors reach the listener with their code and message unchanged.
        adNative.loadFeedAd(adSlot, new TTAdNative.FeedAdListener() {
            @Override
            public void onError(int code, String message) {
                listener.onLoadFail(code, message);
            }

            @Override
            public void onFeedAdLoad(List<TTFeedAd> ads) {
                // Ads are wrapped in the SDK's order. An empty list still produces onLoadSuccess
                // with an empty list.
                List<DirichletNativeFeedInnerAd> ds = new ArrayList<>();
                for (TTFeedAd ttFeedAd : ads) {
                    ds.add(new TapCSJNativeFeedInnerAd(ttFeedAd));
                }
                listener.onLoadSuccess(ds);
            }
        });
    }
}
