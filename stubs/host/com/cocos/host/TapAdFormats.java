package com.cocos.host;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cocos.game.AppActivity;
import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.TapSplashAd;
import com.tapsdk.tapad.feed.FeedOption;
import com.tapsdk.tapad.group.DirichletAdNativeImpl;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.ads.DirichletBannerAd;
import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;
import com.tapsdk.tapad.standin.TapAdServerStandIn;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.banner.WMBannerAdListener;
import com.velrilio.sdk.banner.WMBannerView;

import java.util.HashMap;
import java.util.List;

/**
 * The TapADN SDK's caller for the host (the formats issue's example): each static method loads one ad
 * format and shows it on the game's activity, through the mediation layer where it has the call (banner,
 * interstitial), else through TapAdNative (splash, feed); WindMill's banner goes through its TapTap
 * adapter. What the ad reports is logged under the tag "formats".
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

    public static void interstitial(long spaceId) {
        new DirichletAdNativeImpl(activity()).loadInterstitialAd(new DirichletAdRequest.Builder().withSpaceId(spaceId).build(),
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
                });
    }

    public static void banner(long spaceId) {
        new DirichletAdNativeImpl(activity()).loadBannerAd(new DirichletAdRequest.Builder().withSpaceId(spaceId).build(),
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
                });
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
