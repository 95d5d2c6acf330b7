/*
 * Drives each TapAdNative format under Robolectric against a local ad server started for every
 * test: splash, banner, feed and interstitial, plus the mediation adapter's express feed loader
 * and a WMBannerView routed through a custom adapter. setUp points both the API base URL and the
 * default domain at that server, registers the SDK's API clients directly instead of calling init,
 * and marks only space 5 as filled. Each test loads through a listener and polls with
 * TapAdInitTest.waitUntil while the main looper idles. It then fires clicks, closes or visibility
 * changes and asserts the order of listener events and the monitor pings the server recorded.
 */
package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tapsdk.tapad.feed.FeedOption;
import com.tapsdk.tapad.feed.TapFeedAdView;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.IAdIpc;
import com.tapsdk.tapad.group.ads.DirichletExpressFeedInnerAd;
import com.tapsdk.tapad.group.ads.DirichletInnerAd;
import com.tapsdk.tapad.group.entities.DirichletSdk;
import com.tapsdk.tapad.group.model.AdCodeBitConfig;
import com.tapsdk.tapad.lib_tapadadapter.TapTapADNExpressFeedAdLoadRunnable;
import com.tapsdk.tapad.standin.TapAdServerStandIn;
import com.tapsdk.tapad.stub.activity.Stub_Portrait_Activity;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.banner.WMBannerAdListener;
import com.velrilio.sdk.banner.WMBannerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** The formats load from the ad server stand-in and show; clicks run the ad, closes reach the listener. */
@RunWith(RobolectricTestRunner.class)
public class TapAdFormatsTest {
    TapAdServerStandIn server;
    Activity activity;
    TapAdNative adNative;
    /**
     * Listener callbacks append labels here and tests compare the order. JUnit builds a new
     * instance for each test, so every test starts with an empty list.
     */
    final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Started with the same key the config below carries as its media key; tearDown stops it.
        server = TapAdServerStandIn.start(TapAdInitTest.KEY);
        // Both the API base URL and the default domain must name this server, so that ad loads and
        // monitor pings all land on it.
        AppConfig.apiBaseUrl = server.baseUrl;
        DefaultDomain.host = server.baseUrl;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The anonymous custom controller overrides nothing, so all of its defaults apply.
        TapAdConfig config = new TapAdConfig.Builder().withMediaId(1001).withMediaKey(TapAdInitTest.KEY).withMediaVersion("1")
                .withCustomController(new TapAdCustomController() {}).build();
        // The loads need the SDK's clients and config, not its start (whose config fetch other tests own).
        TapAdImpl impl = new TapAdImpl();
        impl.updateMediaKeys(config);
        impl.registerTapAdClient();
        // Set by hand because TapAdSdk.init, which stores the config on the manager, is never
        // called here.
        TapAdManager.get().tapAdConfig = config;
        adNative = TapAdManager.get().createAdNative(activity);
        // Only space 5 is filled; anUnfilledSpaceReportsItsError relies on space 6 being absent
        // from this set.
        server.filledSpaces.add(5L);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a request that sets only the space id.
     */
    AdRequest space(long id) {
        return new AdRequest.Builder().withSpaceId(id).build();
    }

    /**
     * The activity's content frame. The splash adds its view here as the last child, and tests add
     * banners and feed containers here so that they are attached.
     */
    FrameLayout content() {
        return activity.findViewById(android.R.id.content);
    }

    @Test
    public void splashShowsOverTheActivityCountsDownAndReportsItsClose() throws Exception {
        // One-element arrays let the anonymous listeners hand a result back to the test thread;
        // the later tests use the same pattern.
        TapSplashAd[] loaded = new TapSplashAd[1];
        adNative.loadSplashAd(space(5), new TapAdNative.SplashAdListener() {
            @Override public void onSplashAdLoad(TapSplashAd ad) { loaded[0] = ad; }
            @Override public void onError(int code, String message) { events.add("error " + code); }
        });
        TapAdInitTest.waitUntil(() -> loaded[0] != null);
        loaded[0].setSplashInteractionListener(new TapSplashAd.AdInteractionListener() {
            @Override public void onAdShow() { events.add("show"); }
            @Override public void onAdClick() { events.add("click"); }
            @Override public void onAdClose() { events.add("close"); }
        });
        loaded[0].show(activity);
        // Idling 100 ms lets show add its view and set the first countdown text. The label is the
        // second child of the view on top of the content frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View top = content().getChildAt(content().getChildCount() - 1);
        assertEquals("跳过 5", ((TextView) ((ViewGroup) top).getChildAt(1)).getText().toString());
        // After two more seconds the label has gone from 5 to 3, one step per second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("跳过 3", ((TextView) ((ViewGroup) top).getChildAt(1)).getText().toString());
        // Three more seconds make five in all. The countdown runs out and the splash closes
        // itself: the events are only show then close, with no click, and its view has left the
        // content frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(List.of("show", "close"), events);
        assertNull(top.getParent());
    }

    @Test
    public void anUnfilledSpaceReportsItsError() throws Exception {
        // Stays 0 until onError runs, so the wait ends only when an error code has arrived.
        int[] code = new int[1];
        adNative.loadBannerAd(space(6), new TapAdNative.BannerAdListener() {
            @Override public void onBannerAdLoad(TapBannerAd ad) { }
            @Override public void onError(int c, String message) { code[0] = c; }
        });
        TapAdInitTest.waitUntil(() -> code[0] != 0);
        // Space 6 is not in filledSpaces, so the load must fail with the no-ad code.
        assertEquals(TrackEvent.COMMON_NO_AD_ERROR.errorCode.code, code[0]);
    }

    @Test
    public void bannerViewShowsAndItsClickAndCloseReachTheListener() throws Exception {
        TapBannerAd[] loaded = new TapBannerAd[1];
        adNative.loadBannerAd(space(5), new TapAdNative.BannerAdListener() {
            @Override public void onBannerAdLoad(TapBannerAd ad) { loaded[0] = ad; }
            @Override public void onError(int code, String message) { }
        });
        TapAdInitTest.waitUntil(() -> loaded[0] != null);
        loaded[0].setBannerInteractionListener(new TapBannerAd.BannerInteractionListener() {
            @Override public void onAdShow() { events.add("show"); }
            @Override public void onAdValidShow() { events.add("valid"); }
            @Override public void onAdClick() { events.add("click"); }
            @Override public void onAdClose() { events.add("close"); }
        });
        // The banner's first child is a row; its children at index 2 and 3 act as the click target
        // and the close button.
        View banner = loaded[0].getBannerView();
        content().addView(banner);
        ViewGroup row = (ViewGroup) ((ViewGroup) banner).getChildAt(0);
        row.getChildAt(2).performClick();
        // The click is reported to the server asynchronously. Waiting for the /monitor/click ping
        // ensures that report is made before the close below.
        TapAdInitTest.waitUntil(() -> server.pings.stream().anyMatch(p -> p.startsWith("/monitor/click")));
        row.getChildAt(3).performClick();
        // The close detaches the banner from the content frame. Attaching it already fired show
        // and valid, which come before click in the list.
        assertNull(banner.getParent());
        assertEquals(List.of("show", "valid", "click", "close"), events);
        // Being attached also sent a /monitor/view ping.
        assertTrue(server.pings.stream().anyMatch(p -> p.startsWith("/monitor/view")));
    }

    @Test
    public void feedRendersItsTemplateAndAClickOnTheBoundViewRunsTheAd() throws Exception {
        List<TapFeedAd> loaded = new ArrayList<>();
        adNative.loadFeedAd(space(5), new TapAdNative.FeedAdListener() {
            @Override public void onFeedAdLoad(List<TapFeedAd> ads) { loaded.addAll(ads); }
            @Override public void onError(int code, String message) { }
        });
        TapAdInitTest.waitUntil(() -> !loaded.isEmpty());
        TapFeedAd ad = loaded.get(0);
        View[] rendered = new View[1];
        ad.setExpressRenderListener(new TapFeedAd.ExpressRenderListener() {
            @Override public void onRenderSuccess(View view) { rendered[0] = view; }
            @Override public void onRenderFail(View view, TapFeedAd feedAd, int code, String message) { }
        });
        // Renders with default options. The assertion follows at once, so onRenderSuccess must
        // have set rendered[0] before render returned.
        ad.render(activity, new FeedOption.Builder().build());
        TapFeedAdView view = (TapFeedAdView) rendered[0];
        // The title view of the feed template shows the title of the ad the server returned.
        assertEquals("Placeholder ad", ((TextView) view.findViewById(R.id.tapad_feed_title)).getText().toString());

        // The ad is registered on the caller's own container, holding a 200 by 200 child, not on
        // the rendered view. That child is passed as both the clickable view and the creative
        // view.
        FrameLayout container = new FrameLayout(activity);
        View image = new View(activity);
        container.addView(image, 200, 200);
        content().addView(container);
        ad.registerViewForInteraction(container, Collections.singletonList(image), Collections.singletonList(image), null, null, null, new TapFeedAd.AdInteractionListener() {
            @Override public void onAdShow(TapFeedAd a) { events.add("show"); }
            @Override public void onDistinctAdShow(TapFeedAd a) { events.add("distinct"); }
            @Override public void onAdValidView(TapFeedAd a) { }
            @Override public void onAdClicked(View v, TapFeedAd a) { events.add("clicked"); }
            @Override public void onAdCreativeClick(View v, TapFeedAd a) { events.add("creative"); }
            @Override public void onDownloadWindowConfirm(TapFeedAd a) { }
        });
        // 500 ms of looper time lets the exposure check see the attached container, which reports
        // both a distinct show and a show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(events.containsAll(List.of("distinct", "show")));
        // A click on the creative view reports onAdCreativeClick and sends a /monitor/click ping,
        // which is waited for before asserting.
        image.performClick();
        TapAdInitTest.waitUntil(() -> server.pings.stream().anyMatch(p -> p.startsWith("/monitor/click")));
        assertTrue(events.contains("creative"));
    }

    @Test
    public void anExpressFeedOfTheTapAdnLoaderReportsItsShowAndClickToTheMediationListener() throws Exception {
        List<DirichletExpressFeedInnerAd> loaded = new ArrayList<>();
        // The double-brace block sets the loader's config field to a code bit on network AD_TAP
        // with network space 5, the space setUp marked as filled.
        new TapTapADNExpressFeedAdLoadRunnable() {{
            config = new AdCodeBitConfig(DirichletSdk.CodeBit.newBuilder().setNetwork("AD_TAP").setNetworkSpaceId("5").build());
        }}.loadAd(activity, new DirichletAdRequest.Builder().build(), new IAdIpc.IAdLoadListener<DirichletExpressFeedInnerAd>() {
            @Override public void onLoadSuccess(List<DirichletExpressFeedInnerAd> ads) { loaded.addAll(ads); }
            @Override public void onLoadFail(int code, String message) { events.add("error " + code); }
        });
        TapAdInitTest.waitUntil(() -> !loaded.isEmpty());
        DirichletExpressFeedInnerAd ad = loaded.get(0);
        View[] rendered = new View[1];
        ad.setListener(new DirichletInnerAd.InnerAdListener() {
            @Override public void onRenderSuccess(DirichletInnerAd a, View view, float width, float height) { rendered[0] = view; }
            @Override public void onShow(DirichletInnerAd a, View view) { events.add("show"); }
            @Override public void onClick(DirichletInnerAd a, View view, Object extra) { events.add("click"); }
        });
        // This is the mediation package's FeedOption, not the one imported for TapFeedAd.
        ad.render(activity, new com.tapsdk.tapad.group.ads.feed.FeedOption());
        content().addView(rendered[0]);
        // Attaching and idling first lets the show be reported before the click. The rendered view
        // is a TapFeedAdView, and its ad image view is the click target.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ((TapFeedAdView) rendered[0]).getAdImageView().performClick();
        TapAdInitTest.waitUntil(() -> server.pings.stream().anyMatch(p -> p.startsWith("/monitor/click")));
        // The mediation listener saw exactly one show and one click, in that order.
        assertEquals(List.of("show", "click"), events);
    }

    @Test
    public void disposingOneFeedAdLeavesAnotherAdsExposureRunning() throws Exception {
        List<TapFeedAd> loaded = new ArrayList<>();
        TapAdNative.FeedAdListener feedListener = new TapAdNative.FeedAdListener() {
            @Override public void onFeedAdLoad(List<TapFeedAd> ads) { loaded.addAll(ads); }
            @Override public void onError(int code, String message) { }
        };
        // Two loads of the same space, each awaited in turn, give two separate feed ads through
        // the shared listener.
        adNative.loadFeedAd(space(5), feedListener);
        TapAdInitTest.waitUntil(() -> loaded.size() == 1);
        adNative.loadFeedAd(space(5), feedListener);
        TapAdInitTest.waitUntil(() -> loaded.size() == 2);
        List<FrameLayout> containers = new ArrayList<>();
        for (TapFeedAd ad : loaded) {
            FrameLayout container = new FrameLayout(activity);
            container.addView(new View(activity), 200, 200);
            // Containers start GONE, so no exposure can be counted for either ad before the
            // dispose below.
            container.setVisibility(View.GONE);
            content().addView(container);
            containers.add(container);
            ad.registerViewForInteraction(container, Collections.emptyList(), Collections.emptyList(), null, null, null, new TapFeedAd.AdInteractionListener() {
                @Override public void onAdShow(TapFeedAd a) { events.add("show " + loaded.indexOf(a)); }
                @Override public void onDistinctAdShow(TapFeedAd a) { }
                @Override public void onAdValidView(TapFeedAd a) { }
                @Override public void onAdClicked(View v, TapFeedAd a) { }
                @Override public void onAdCreativeClick(View v, TapFeedAd a) { }
                @Override public void onDownloadWindowConfirm(TapFeedAd a) { }
            });
        }
        // Disposes the first ad and then shows only the second container. The second ad's exposure
        // must still fire, labelled by its index 1 in loaded.
        loaded.get(0).dispose();
        containers.get(1).setVisibility(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(events.contains("show 1"));
    }

    @Test
    public void anAdNativeOnTheApplicationContextDeliversSplashAndInterstitialAds() throws Exception {
        // Built on the Application rather than an Activity; both loads must still call back with
        // an ad, not an error.
        TapAdNative appNative = TapAdManager.get().createAdNative(activity.getApplication());
        appNative.loadSplashAd(space(5), new TapAdNative.SplashAdListener() {
            @Override public void onSplashAdLoad(TapSplashAd ad) { events.add("splash"); }
            @Override public void onError(int code, String message) { events.add("splash error " + code); }
        });
        appNative.loadInterstitialAd(space(5), new TapAdNative.InterstitialAdListener() {
            @Override public void onInterstitialAdLoad(TapInterstitialAd ad) { events.add("interstitial"); }
            @Override public void onError(int code, String message) { events.add("interstitial error " + code); }
        });
        // Both loads run at the same time, so only the contents of the two callbacks are checked,
        // not their order.
        TapAdInitTest.waitUntil(() -> events.size() == 2);
        assertTrue(events.containsAll(List.of("splash", "interstitial")));
    }

    @Test
    public void interstitialShowsItsScreenAndReportsItsClose() throws Exception {
        TapInterstitialAd[] loaded = new TapInterstitialAd[1];
        adNative.loadInterstitialAd(space(5), new TapAdNative.InterstitialAdListener() {
            @Override public void onInterstitialAdLoad(TapInterstitialAd ad) { loaded[0] = ad; }
            @Override public void onError(int code, String message) { }
        });
        TapAdInitTest.waitUntil(() -> loaded[0] != null);
        loaded[0].setInteractionListener(new TapInterstitialAd.InterstitialAdInteractionListener() {
            @Override public void onAdShow() { events.add("show"); }
            @Override public void onAdValidShow() { }
            @Override public void onAdClick() { events.add("click"); }
            @Override public void onAdClose() { events.add("close"); }
            @Override public void onAdError() { events.add("error"); }
        });
        loaded[0].show(activity);
        // show starts an activity instead of adding a view. Robolectric records the intent without
        // launching it, so the test reads it back here.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Stub_Portrait_Activity.class.getName(), started.getComponent().getClassName());
        // Builds the screen from the recorded intent so that it gets the ad's extras. Closing it
        // must reach the listener as close after show, with no error.
        Stub_Portrait_Activity screen = Robolectric.buildActivity(Stub_Portrait_Activity.class, started).setup().get();
        screen.close();
        assertEquals(List.of("show", "close"), events);
    }

    @Test
    public void aWindMillBannerGivenToTheTapTapAdapterLoadsATapAdnBanner() throws Exception {
        // The property for wm-1 names two adapter classes, followed by the space id 5, media id
        // 1001 and media key that setUp uses.
        System.setProperty("windmill.custom.wm-1", "com.velrilio.taptap.BannerAdAdapter,com.velrilio.taptap.AdapterProxy,5,1001," + TapAdInitTest.KEY);
        WMBannerView view = new WMBannerView(activity);
        view.setAdListener(new WMBannerAdListener() {
            @Override public void onAdLoadSuccess(String id) { events.add("loaded"); }
            @Override public void onAdLoadError(WindMillError error, String id) { events.add("error " + error.getMessage()); }
            @Override public void onAdShown(String id) { events.add("shown"); }
            @Override public void onAdClicked(String id) { }
            @Override public void onAdClosed(String id) { }
        });
        content().addView(view);
        // The request's first argument, wm-1, is the id of the property above.
        view.loadAd(new WindMillAdRequest("wm-1", "u1", 2, "l1", new HashMap<>()));
        // The load is complete once the adapter has added its view. That child must be the SDK's
        // AdBannerView, and the listener must have seen loaded then shown.
        TapAdInitTest.waitUntil(() -> view.getChildCount() > 0);
        assertTrue(view.getChildAt(0) instanceof AdBannerView);
        assertEquals(List.of("loaded", "shown"), events);
        // Cleared so that the wm-1 entry stays out of later tests.
        System.clearProperty("windmill.custom.wm-1");
    }
}
