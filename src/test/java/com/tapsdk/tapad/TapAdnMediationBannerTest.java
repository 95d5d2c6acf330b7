package com.tapsdk.tapad;

import static org.junit.Assert.assertTrue;

import com.cocos.game.AppActivity;
import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.DirichletAdNativeImpl;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.ads.DirichletBannerAd;
import com.tapsdk.tapad.standin.TapAdServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The mediation layer's TapADN banner loader, behind a network that does not fill (the server shares the mediation's TapADN key). */
@RunWith(RobolectricTestRunner.class)
public class TapAdnMediationBannerTest {
    @Test
    public void aSpaceNamingGdtBeforeTapAdnPassesItsWaterfallOnToTheTapAdnBanner() throws Exception {
        RewardLoadTest.resetSdk();
        TapAdServerStandIn server = TapAdServerStandIn.serve("0123456789abcdef".repeat(4), "");
        server.filledSpaces.add(5L);
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        com.sdk.RewardAdRouter.initGrayVideo("u1", true);
        for (int i = 0; i < 100 && !CacheManager.getInstance().initialized; i++) {
            Thread.sleep(20);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            org.robolectric.Shadows.shadowOf(com.cocos.lib.CocosHelper.getGameHandler().getLooper()).idle();
        }
        System.setProperty("mediation.space.3", "AD_GDT:g-none,AD_TAP:5");
        List<Object> got = new ArrayList<>();
        new DirichletAdNativeImpl(activity).loadBannerAd(new DirichletAdRequest.Builder().withSpaceId(3).build(), new DirichletAdNative.BannerAdListener() {
            @Override public void onBannerAdLoad(DirichletBannerAd ad) { got.add(ad.getBannerView()); }
            @Override public void onError(int code, String message) { got.add(code); }
        });
        TapAdInitTest.waitUntil(() -> !got.isEmpty());
        assertTrue(String.valueOf(got), got.get(0) instanceof AdBannerView);
        System.clearProperty("mediation.space.3");
        server.stop();
        RewardLoadTest.resetSdk();
    }
}
