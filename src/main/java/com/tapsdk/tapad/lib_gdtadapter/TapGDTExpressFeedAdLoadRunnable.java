/*
 * Loads express native feed ads from the GDT network and wraps each returned view as a
 * TapGDTExpressFeedAd. loadAd converts the requested pixel size to dp and fills in defaults for
 * missing dimensions. It then creates a NativeExpressAD whose listener keeps a map from each view
 * to its wrapper. Per-view render, exposure, click and close events are routed through that map to
 * the matching wrapper's listener. onNoAD fails the load only if no views have been delivered yet;
 * after that it is only logged.
 */
package com.tapsdk.tapad.lib_gdtadapter;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.IAdIpc;
import com.tapsdk.tapad.group.ads.DirichletExpressFeedInnerAd;
import com.tapsdk.tapad.group.model.ExpressFeedAdLoadRunnable;
import com.tapsdk.tapad.group.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

@Keep
public class TapGDTExpressFeedAdLoadRunnable extends ExpressFeedAdLoadRunnable {

    /**
     * Holds the loader from the latest loadAd call; the wrappers keep their own reference to it
     * for setting video options.
     */
    NativeExpressAD nativeExpressAD;

    @Override
    protected void loadAd(@NonNull Context context, @NonNull DirichletAdRequest request, @NonNull IAdIpc.IAdLoadListener<DirichletExpressFeedInnerAd> listener) {

        if (!TapGDTManagerHolder.initSuccess.get()) {
            listener.onLoadFail(9999, "gdt sdk not init");
            return;
        }

        // The request gives pixels and ADSize takes dp, so both sides are converted and then
        // truncated to int.
        int adWidth = (int) UIUtils.pxToDp(context, request.expressViewAcceptedWidth);
        int adHeight = (int) UIUtils.pxToDp(context, request.expressViewAcceptedHeight);

        // A height of 0 becomes -2 and a width of 0 becomes -1, the same values Android uses for
        // WRAP_CONTENT and MATCH_PARENT. For example, 0 x 0 is requested as -1 x -2.
        if (adHeight == 0) {
            adHeight = -2;
        }
        if (adWidth == 0) {
            adWidth = -1;
        }
        // A one-element array gives the listener access to the loader being built in the same
        // statement, so each wrapper can be handed that loader.
        final NativeExpressAD[] loader = new NativeExpressAD[1];
        nativeExpressAD = loader[0] = new NativeExpressAD(context, new ADSize(adWidth, adHeight), config.getNetworkSpaceId(), new NativeExpressAD.NativeExpressADListener() {

            // Maps each delivered view to its wrapper. The network's per-view callbacks pass only
            // the view, so this map is how an event finds the right wrapper. It is filled only in
            // onADLoaded.
            private final ConcurrentHashMap<NativeExpressADView, TapGDTExpressFeedAd> map = new ConcurrentHashMap<>();

            // Tells a load failure apart from a later error. Once views have been delivered,
            // onNoAD must not report a second result to the load listener.
            private boolean loadSuccess = false;

            @Override
            public void onADLoaded(List<NativeExpressADView> adViews) {
                // The flag is set before the listener is called, so an onNoAD raised during or
                // after delivery is only logged.
                loadSuccess = true;
                List<DirichletExpressFeedInnerAd> feedInnerAds = new ArrayList<>();
                // One wrapper is made per returned view, in the order given. An empty list
                // produces an empty success.
                for (NativeExpressADView view : adViews) {
                    TapGDTExpressFeedAd expressFeedAd = new TapGDTExpressFeedAd(loader[0], view);
                    this.map.put(view, expressFeedAd);
                    feedInnerAds.add(expressFeedAd);
                }
                listener.onLoadSuccess(feedInnerAds);
            }

            @Override
            public void onRenderFail(NativeExpressADView adView) {
                // Events for views not in the map, such as views from another load, are ignored;
                // the null check covers a missing value as well.
                if (this.map.containsKey(adView)) {
                    TapGDTExpressFeedAd expressFeedAd = this.map.get(adView);
                    if (expressFeedAd != null) {
                        // No error code or message is available here, so -1 and an empty message
                        // are passed on.
                        expressFeedAd.getListener().onRenderFail(expressFeedAd, adView, -1, "");
                    }
                }
            }

            @Override
            public void onRenderSuccess(NativeExpressADView adView) {
                if (this.map.containsKey(adView)) {
                    TapGDTExpressFeedAd expressFeedAd = this.map.get(adView);
                    if (expressFeedAd != null) {
                        // Zero width and height are passed on; the real size is not read from the
                        // view.
                        expressFeedAd.getListener().onRenderSuccess(expressFeedAd, adView, 0, 0);
                    }
                }
            }

            @Override
            public void onADExposure(NativeExpressADView adView) {
                if (this.map.containsKey(adView)) {
                    TapGDTExpressFeedAd expressFeedAd = this.map.get(adView);
                    if (expressFeedAd != null) {
                        expressFeedAd.getListener().onShow(expressFeedAd, adView);
                    }
                }
            }

            @Override
            public void onADClicked(NativeExpressADView adView) {
                if (this.map.containsKey(adView)) {
                    TapGDTExpressFeedAd expressFeedAd = this.map.get(adView);
                    if (expressFeedAd != null) {
                        expressFeedAd.getListener().onClick(expressFeedAd, adView, null);
                    }
                }
            }

            @Override
            public void onADClosed(NativeExpressADView adView) {
                if (this.map.containsKey(adView)) {
                    TapGDTExpressFeedAd expressFeedAd = this.map.get(adView);
                    if (expressFeedAd != null) {
                        expressFeedAd.getListener().onClose(expressFeedAd);
                    }
                }
            }

            @Override
            public void onADLeftApplication(NativeExpressADView adView) {
            }

            @Override
            public void onNoAD(AdError adError) {
                // Before any success this is a load failure carrying the network's code and
                // message.
                if (!loadSuccess) {
                    listener.onLoadFail(adError.getErrorCode(), adError.getErrorMsg());
                    return;
                }
                Log.i("TapADN", "广告渲染失败，失败原因" + adError.getErrorCode() + "," + adError.getErrorMsg());
            }
        });

        // The number of ads requested comes from the space config, and results come back through
        // the listener above.
        nativeExpressAD.loadAD(config.getSpaceConfig().getAdsCount());
    }

}
