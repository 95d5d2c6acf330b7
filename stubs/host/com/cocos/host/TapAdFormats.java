/*
 * Static entry points load one ad format each and attach the result to the current activity's
 * content view. Splash and feed go through a fresh TapAdNative on the calling thread. The
 * mediation formats are posted to the UI thread through ui(), and all of them share one
 * DirichletAdNative that is created on first use and then kept. WindMill banners go through a
 * WMBannerView. addAtBottom() first detaches a view from any parent, then adds it full width at
 * the bottom of android.R.id.content. fill, downloadAds and slowApk only write into
 * TapAdServerStandIn.last, and most listener callbacks log under the tag "formats".
 */
package com.cocos.host;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cocos.game.AppActivity;
import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.TapSplashAd;
import com.tapsdk.tapad.feed.FeedOption;
import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.ads.DirichletBannerAd;
import com.tapsdk.tapad.group.ads.DirichletExpressFeedInnerAd;
import com.tapsdk.tapad.group.ads.DirichletInnerAd;
import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;
import com.tapsdk.tapad.group.ads.DirichletNativeFeedInnerAd;
import com.tapsdk.tapad.lib_tapadadapter.NativeFeedLoadCallback;
import com.tapsdk.tapad.standin.TapAdServerStandIn;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.banner.WMBannerAdListener;
import com.velrilio.sdk.banner.WMBannerView;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The TapADN SDK's caller for the host: each static method loads one ad
 * format and shows it on the game's activity, through TapAdNative (splash, feed) or through the mediation
 * layer (banner, interstitial, and its own formats: splash, native and express feed, auto banner, auto
 * interstitial, preloaded banner); WindMill's banner goes through its TapTap adapter. What the ad
 * reports is logged under the tag "formats".
 */
public final class TapAdFormats {
    static void log(String text) {
        Log.i("formats", text);
    }

    static Activity activity() {
        return AppActivity.getCurrentActivity();
    }

    /** Fills the comma-separated spaces with image ads on the TapADN server stand-in the SDK talks to. */
    public static void fill(String spaces) {
        for (String space : spaces.split(",")) TapAdServerStandIn.last.filledSpaces.add(Long.parseLong(space.trim()));
    }

    /** Makes the ads of the comma-separated spaces download ads (the stand-in serves a placeholder APK). */
    public static void downloadAds(String spaces) {
        for (String space : spaces.split(",")) TapAdServerStandIn.last.downloadSpaces.add(Long.parseLong(space.trim()));
    }

    /** Has the stand-in send the APK in parts ms apart, so that a download lasts long enough to pause. */
    public static void slowApk(int ms) {
        TapAdServerStandIn.last.apkPartDelayMs = ms;
    }

    static TapAdNative adNative() {
        return TapAdManager.get().createAdNative(activity());
    }

    public static void splash(long spaceId) {
        adNative().loadSplashAd(new AdRequest.Builder().withSpaceId(spaceId).build(), new TapAdNative.SplashAdListener() {
            @Override
            public void onError(int code, String message) {
                log("splash error " + code + " " + message);
            }

            @Override
            public void onSplashAdLoad(TapSplashAd ad) {
                log("splash loaded");
                ad.setSplashInteractionListener(new TapSplashAd.AdInteractionListener() {
                    @Override public void onAdShow() { log("splash shown"); }
                    @Override public void onAdClick() { log("splash clicked"); }
                    @Override public void onAdClose() { log("splash closed"); }
                });
                ad.show(activity());
            }
        });
    }

    /** The mediation layer's native of the game's activity: one, so that its cache serves the later loads. */
    static DirichletAdNative mediation;

    static DirichletAdNative mediation() {
        if (mediation == null) mediation = DirichletAdManager.get().createAdNative(activity());
        return mediation;
    }

    static DirichletAdRequest space(long spaceId) {
        return new DirichletAdRequest.Builder().withSpaceId(spaceId).build();
    }

    /** Runs a call of the mediation layer on the UI thread, as the media makes them (the host calls from the game thread). */
    static void ui(Runnable call) {
        activity().runOnUiThread(call);
    }

    public static void interstitial(long spaceId) {
        ui(() -> mediation().loadInterstitialAd(new DirichletAdRequest.Builder().withSpaceId(spaceId).build(),
                new com.tapsdk.tapad.group.DirichletAdNative.InterstitialAdListener() {
                    @Override
                    public void onInterstitialAdLoad(DirichletInterstitialAd ad) {
                        log("interstitial loaded");
                        ad.setInteractionListener(new DirichletInterstitialAd.InterstitialAdInteractionListener() {
                            @Override public void onAdShow() { log("interstitial shown"); }
                            @Override public void onAdClick() { log("interstitial clicked"); }
                            @Override public void onAdClose() { log("interstitial closed"); }
                        });
                        ad.show(activity());
                    }

                    @Override
                    public void onError(int code, String message) {
                        log("interstitial error " + code + " " + message);
                    }
                }));
    }

    public static void banner(long spaceId) {
        ui(() -> mediation().loadBannerAd(new DirichletAdRequest.Builder().withSpaceId(spaceId).build(),
                new com.tapsdk.tapad.group.DirichletAdNative.BannerAdListener() {
                    @Override
                    public void onBannerAdLoad(DirichletBannerAd ad) {
                        log("banner loaded");
                        ad.setBannerInteractionListener(new DirichletBannerAd.BannerInteractionListener() {
                            @Override public void onAdShow() { log("banner shown"); }
                            @Override public void onAdClick() { log("banner clicked"); }
                            @Override public void onAdClose() { log("banner closed"); }
                        });
                        addAtBottom(ad.getBannerView());
                    }

                    @Override
                    public void onError(int code, String message) {
                        log("banner error " + code + " " + message);
                    }
                }));
    }

    /** Preloads a banner of the mediation space into the cache, from which the space's next banner comes. */
    public static void preloadBanner(long spaceId) {
        ui(() -> mediation().preloadBannerAd(space(spaceId)));
    }

    /** The mediation layer's auto banner in a container at the bottom, put in place anew every refresh (30 to 120 s). */
    public static void autoBanner(long spaceId, int refreshSeconds) {
        ui(() -> {
            DirichletAdRequest request = space(spaceId);
            request.slideInternal = refreshSeconds;
            FrameLayout container = new FrameLayout(activity());
            addAtBottom(container);
            mediation().showBannerAutoAd(request, container, new DirichletAdNative.BannerAutoAdListener() {
                @Override public void onAdShow() { log("auto banner shown, view " + Integer.toHexString(System.identityHashCode(container.getChildAt(0)))); }
                @Override public void onAdClick() { log("auto banner clicked"); }
                @Override public void onAdClose() { log("auto banner closed"); }
            });
        });
    }

    /** Preloads an interstitial of the mediation space into the cache, from which the space's next one comes. */
    public static void preloadInterstitial(long spaceId) {
        ui(() -> mediation().preloadInterstitialAd(space(spaceId)));
    }

    /** The mediation layer's auto interstitial over the activity. */
    public static void autoInterstitial(long spaceId) {
        ui(() -> mediation().showInterstitialAutoAd(space(spaceId), activity(), new DirichletAdNative.InterstitialAutoAdListener() {
            @Override public void onAdShow() { log("auto interstitial shown"); }
            @Override public void onAdClick() { log("auto interstitial clicked"); }
            @Override public void onAdClose() { log("auto interstitial closed"); }
            @Override public void onError(int code, String message) { log("auto interstitial error " + code + " " + message); }
        }));
    }

    /** The mediation layer's auto splash in a container over the activity, which goes with the splash. */
    public static void mediationSplash(long spaceId) {
        ui(() -> {
            FrameLayout container = new FrameLayout(activity());
            FrameLayout content = activity().findViewById(android.R.id.content);
            content.addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mediation().showSplashAutoAd(space(spaceId), container, new DirichletAdNative.SplashAutoAdListener() {
                @Override public void onAdShow() { log("mediation splash shown"); }
                @Override public void onAdClick() { log("mediation splash clicked"); }
                @Override public void onAdClose() { log("mediation splash closed"); content.removeView(container); }
                @Override public void onError(int code, String message) { log("mediation splash error " + code + " " + message); content.removeView(container); }
            });
        });
    }

    /** A native feed through the mediation layer: the media binds a TapADN feed ad to its own view (title, text, its own close). */
    public static void nativeFeed(long spaceId) {
        ui(() -> mediation().loadNativeFeedAd(space(spaceId), new DirichletAdNative.NativeFeedAdListener() {
            @Override
            public void onNativeFeedAdLoad(List<DirichletNativeFeedInnerAd> ads) {
                log("native feed loaded " + ads.size() + " from " + ads.get(0).getConfig().networkType);
                if (!(ads.get(0) instanceof NativeFeedLoadCallback.InnerAd)) return;
                TapFeedAd ad = ((NativeFeedLoadCallback.InnerAd) ads.get(0)).feedAd;
                LinearLayout view = new LinearLayout(activity());
                view.setOrientation(LinearLayout.VERTICAL);
                view.setBackgroundColor(Color.WHITE);
                TextView title = new TextView(activity());
                title.setText(ad.getTitle());
                title.setTextColor(Color.BLACK);
                view.addView(title);
                TextView text = new TextView(activity());
                text.setText(ad.getDescription());
                text.setTextColor(Color.DKGRAY);
                view.addView(text);
                TextView close = new TextView(activity());
                close.setText("× close");
                close.setOnClickListener(v -> { ((ViewGroup) view.getParent()).removeView(view); ads.get(0).destroy(); log("native feed closed"); });
                view.addView(close);
                addAtBottom(view);
                ad.registerViewForInteraction(view, Collections.singletonList(view), Collections.singletonList(title), null, null, null, new TapFeedAd.AdInteractionListener() {
                    @Override public void onAdShow(TapFeedAd a) { log("native feed shown"); }
                    @Override public void onDistinctAdShow(TapFeedAd a) { }
                    @Override public void onAdValidView(TapFeedAd a) { }
                    @Override public void onAdClicked(View v, TapFeedAd a) { log("native feed clicked"); }
                    @Override public void onAdCreativeClick(View v, TapFeedAd a) { log("native feed creative clicked"); }
                    @Override public void onDownloadWindowConfirm(TapFeedAd a) { }
                });
            }

            @Override
            public void onError(int code, String message) {
                log("native feed error " + code + " " + message);
            }
        }));
    }

    /** An express feed through the mediation layer: its network renders it, the view goes at the bottom. */
    public static void expressFeed(long spaceId) {
        ui(() -> mediation().loadExpressFeedAd(space(spaceId), new DirichletAdNative.ExpressFeedAdListener() {
            @Override
            public void onExpressFeedAdLoad(List<DirichletExpressFeedInnerAd> ads) {
                DirichletExpressFeedInnerAd ad = ads.get(0);
                log("express feed loaded " + ads.size() + " from " + ad.getConfig().networkType);
                View[] shown = new View[1];
                ad.setListener(new DirichletInnerAd.InnerAdListener() {
                    @Override public void onRenderSuccess(DirichletInnerAd a, View view, float width, float height) { log("express feed rendered"); addAtBottom(shown[0] = view); }
                    @Override public void onRenderFail(DirichletInnerAd a, View view, int code, String message) { log("express feed render failed " + code); }
                    @Override public void onShow(DirichletInnerAd a, View view) { log("express feed shown"); }
                    @Override public void onClick(DirichletInnerAd a, View view, Object extra) { log("express feed clicked"); }
                    @Override public void onClose(DirichletInnerAd a) { log("express feed closed"); ((ViewGroup) shown[0].getParent()).removeView(shown[0]); a.destroy(); }
                });
                ad.render(activity(), new com.tapsdk.tapad.group.ads.feed.FeedOption());
            }

            @Override
            public void onError(int code, String message) {
                log("express feed error " + code + " " + message);
            }
        }));
    }

    public static void feed(long spaceId) {
        adNative().loadFeedAd(new AdRequest.Builder().withSpaceId(spaceId).build(), new TapAdNative.FeedAdListener() {
            @Override
            public void onError(int code, String message) {
                log("feed error " + code + " " + message);
            }

            @Override
            public void onFeedAdLoad(List<TapFeedAd> ads) {
                log("feed loaded " + ads.size());
                TapFeedAd ad = ads.get(0);
                ad.setExpressRenderListener(new TapFeedAd.ExpressRenderListener() {
                    @Override
                    public void onRenderSuccess(View view) {
                        log("feed rendered");
                        addAtBottom(view);
                    }

                    @Override
                    public void onRenderFail(View view, TapFeedAd feedAd, int code, String message) {
                        log("feed render failed " + code + " " + message);
                    }
                });
                ad.render(activity(), new FeedOption.Builder().build());
            }
        });
    }

    /** A WindMill banner placement, which WindMill's setting gives to the TapTap adapter. */
    public static void windMillBanner(String placementId) {
        // Views are made on the UI thread (the host calls from the game thread).
        activity().runOnUiThread(() -> {
            WMBannerView view = new WMBannerView(activity());
            view.setAdListener(new WMBannerAdListener() {
                @Override public void onAdLoadSuccess(String id) { log("windmill banner loaded " + id); }
                @Override public void onAdLoadError(WindMillError error, String id) { log("windmill banner error " + error.getErrorCode() + " " + error.getMessage()); }
                @Override public void onAdShown(String id) { log("windmill banner shown"); }
                @Override public void onAdClicked(String id) { log("windmill banner clicked"); }
                @Override public void onAdClosed(String id) { log("windmill banner closed"); }
            });
            addAtBottom(view);
            view.loadAd(new WindMillAdRequest(placementId, "u1", 2, "load-" + placementId, new HashMap<>()));
        });
    }

    static void addAtBottom(View view) {
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        FrameLayout content = activity().findViewById(android.R.id.content);
        content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }
}
