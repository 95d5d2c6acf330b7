/*
 * Loads one banner ad from the GDT network and wraps it for the aggregator. loadAd checks that
 * TapGDTManagerHolder has finished starting the network SDK and that the context is an Activity,
 * then builds a UnifiedBannerView, sizes it from the request and starts the load. When the banner
 * arrives, the listener wraps it in TapGDTBannerInnerAd and reports it as a one-item list. Later
 * click, exposure and close events are forwarded to that wrapper's listener.
 */
package com.tapsdk.tapad.lib_gdtadapter;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.IAdIpc;
import com.tapsdk.tapad.group.ads.DirichletBannerInnerAd;
import com.tapsdk.tapad.group.model.BannerAdLoadRunnable;

import java.util.Collections;

@Keep
public class TapGDTBannerLoadRunnable extends BannerAdLoadRunnable {

    /**
     * Holds the view from the latest loadAd call; each call replaces it.
     */
    UnifiedBannerView bannerView;

    /**
     * Stays null until onADReceive runs, so the event callbacks below drop any event that arrives
     * before the ad is delivered.
     */
    TapGDTBannerInnerAd ad;

    @Override
    protected void loadAd(@NonNull Context context, @NonNull DirichletAdRequest request, @NonNull IAdIpc.IAdLoadListener<DirichletBannerInnerAd> listener) {

        // The flag is set only by a successful SDK start in TapGDTManagerHolder.init, so loads
        // made before that fail at once with code 9999.
        if (!TapGDTManagerHolder.initSuccess.get()) {
            listener.onLoadFail(9999, "gdt sdk not init");
            return;
        }

        // Only an Activity context is accepted; any other Context type fails with 9999 before a
        // view is created.
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        if (activity == null) {
            listener.onLoadFail(9999, "context 上下文错误，请传入 activity");
            return;
        }

        // A one-element array lets the anonymous listener reach the view that is being built in
        // the same statement.
        final UnifiedBannerView[] view = new UnifiedBannerView[1];
        bannerView = view[0] = new UnifiedBannerView(activity, config.getNetworkSpaceId(), new UnifiedBannerADListener() {
            @Override
            public void onADReceive() {
                ad = new TapGDTBannerInnerAd(view[0]);
                listener.onLoadSuccess(Collections.singletonList(ad));
            }

            @Override
            public void onNoAD(AdError adError) {
                listener.onLoadFail(adError.getErrorCode(), adError.getErrorMsg());
            }

            @Override
            public void onADClicked() {
                if (ad != null) {
                    ad.getListener().onClick(ad, null, null);
                }
            }

            @Override
            public void onADExposure() {
                if (ad != null) {
                    ad.getListener().onShow(ad, view[0]);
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
        });

        // A width or height of -1 or 0 counts as not given. For example, 600 x 0 gives a layout
        // 600 px wide with wrap-content height, and 0 x 300 falls through to match-parent width
        // with wrap-content height.
        if (request.expressViewAcceptedWidth != -1 && request.expressViewAcceptedWidth != 0) {
            if (request.expressViewAcceptedHeight != -1 && request.expressViewAcceptedHeight != 0) {
                bannerView.setLayoutParams(new FrameLayout.LayoutParams(request.expressViewAcceptedWidth, request.expressViewAcceptedHeight));
            } else {
                bannerView.setLayoutParams(new FrameLayout.LayoutParams(request.expressViewAcceptedWidth, FrameLayout.LayoutParams.WRAP_CONTENT));
            }
        } else {
            bannerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        }
        // Refresh is set to 0 before loadAD, so the value applies to the first request.
        bannerView.setRefresh(0);
        bannerView.loadAD();
    }
}
