package com.tapsdk.tapad.lib_gdtadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.view.View;
import android.widget.FrameLayout;

import com.cocos.game.AppActivity;
import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.DirichletMediationTest;
import com.tapsdk.tapad.group.DirichletSdk;
import com.tapsdk.tapad.group.ads.DirichletBannerAd;
import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** A space whose config names CSJ, then GDT: the waterfall runs through their adapters and stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CsjGdtWaterfallTest {
    private final List<String> events = new ArrayList<>();
    private AppActivity activity;
    private DirichletAdNative adNative;
    private final DirichletAdRequest request = new DirichletAdRequest.Builder().withSpaceId(5).build();

    @Before
    public void setUp() throws Exception {
        // The config server and the properties are in place before init; space 5 is set to try
        // AD_TT with c1, then AD_GDT with g1.
        mediation.server.MediationConfigServer.start();
        System.setProperty("mediation.networks", "AD_TT,AD_GDT");
        System.setProperty("mediation.space.5", "AD_TT:c1,AD_GDT:g1");
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        DirichletSdk.init(activity, new DirichletAdConfig.Builder().withMediaId(0L).withMediaKey(DirichletMediationTest.KEY).build(), new DirichletSdk.InitListener() {
            @Override public void onInitSuccess() { events.add("init ok"); }
            @Override public void onInitFail(int code, String desc) { events.add("init fail " + desc); }
        });
        // Waits for either init callback; each test then expects "init ok" first in events.
        DirichletMediationTest.await(() -> !events.isEmpty());
        adNative = DirichletAdManager.get().createAdNative(activity);
    }

    @After
    public void tearDown() {
        // Clears the fill properties as well, so a fill set in one test doesn't decide the next.
        for (String key : new String[]{"mediation.networks", "mediation.space.5", "csj.fill", "gdt.fill"}) {
            System.clearProperty(key);
        }
    }

    /**
     * Loads an interstitial and shows it from the load callback, waits for its dialog and taps the
     * view labelled Close. It then returns the text of the first view whose text contains "Ad ",
     * such as "Ad c1", which names the fill that showed; findViewsWithText matches a substring,
     * ignoring case.
     */
    private String showInterstitial() {
        adNative.loadInterstitialAd(request, new DirichletAdNative.InterstitialAdListener() {
            @Override public void onInterstitialAdLoad(DirichletInterstitialAd ad) {
                ad.setInteractionListener(new DirichletInterstitialAd.InterstitialAdInteractionListener() {
                    @Override public void onAdShow() { events.add("show"); }
                    @Override public void onAdClick() { events.add("click"); }
                    @Override public void onAdClose() { events.add("close"); }
                });
                ad.show(activity);
            }

            @Override public void onError(int code, String message) { events.add("error " + code); }
        });
        DirichletMediationTest.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog screen = ShadowDialog.getLatestDialog();
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, "Close", View.FIND_VIEWS_WITH_TEXT);
        // Closing first puts "close" into events; the dialog's views can still be searched
        // afterwards.
        found.get(0).performClick();
        found.clear();
        screen.getWindow().getDecorView().findViewsWithText(found, "Ad ", View.FIND_VIEWS_WITH_TEXT);
        return ((android.widget.TextView) found.get(0)).getText().toString();
    }

    @Test
    public void csjFillsFirstAndShowsItsPlaceholderAd() {
        System.setProperty("csj.fill", "c1");
        // Only CSJ is told to fill, with c1, so the first network in the waterfall serves the ad.
        assertEquals("Ad c1", showInterstitial());
        assertEquals(List.of("init ok", "show", "close"), events);
        assertEquals("7.6.1.2", DirichletSdk.thirdSdkVersions.get(com.tapsdk.tapad.group.AdNetworkType.AD_TT)[0]);
    }

    @Test
    public void csjNoFillPassesTheWaterfallOnToGdt() {
        // Only GDT fills, so CSJ passes on with no fill and GDT's g1 shows; the CSJ miss reaches
        // no listener, since events hold no error.
        System.setProperty("gdt.fill", "g1");
        assertEquals("Ad g1", showInterstitial());
        assertEquals(List.of("init ok", "show", "close"), events);
    }

    @Test
    public void gdtBannerLoadsAndIsExposedInItsContainer() {
        System.setProperty("gdt.fill", "g1");
        DirichletBannerAd[] loaded = new DirichletBannerAd[1];
        adNative.loadBannerAd(request, new DirichletAdNative.BannerAdListener() {
            @Override public void onBannerAdLoad(DirichletBannerAd ad) { loaded[0] = ad; }
            @Override public void onError(int code, String message) { events.add("error " + code); }
        });
        // The wait ends once the load callback stores the ad.
        DirichletMediationTest.await(() -> loaded[0] != null);
        assertNotNull(loaded[0]);
        loaded[0].setBannerInteractionListener(new DirichletBannerAd.BannerInteractionListener() {
            @Override public void onAdShow() { events.add("show"); }
            @Override public void onAdClick() { events.add("click"); }
            @Override public void onAdClose() { events.add("close"); }
        });
        // The banner reports show once its view is added to a container in the activity's content,
        // and a click on the view reports click; no close is expected.
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        container.addView(loaded[0].getBannerView());
        loaded[0].getBannerView().performClick();
        assertEquals(List.of("init ok", "show", "click"), events);
    }
}
