/*
 * Checks the reward video load from TapAdNative.loadRewardVideoAd through AdLoader to a
 * TapAdServerStandIn server. results collects each load's outcome: an Integer code from onError,
 * or the ad from onRewardVideoAdLoad. The tests also check that an AdInfo sent through a Parcel
 * keeps its request ids, media, incentive time, video URL and experiment context. reset() runs
 * before and after each test so that TapAdSdk.init can run again.
 */
package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tapsdk.tapad.model.entities.TapAdReq;
import com.tapsdk.tapad.standin.TapAdServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** TapAdNativeImpl.loadRewardVideoAd -> AdLoader -> the stand-in: the bid request it builds, the ad it delivers, the codes of its failures. */
@RunWith(RobolectricTestRunner.class)
public class RewardLoadTest {
    final List<Object> results = new ArrayList<>();

    /** TapAdSdk inits once per process: each test that inits it starts from (and leaves) an uninitialised SDK. */
    public static void resetSdk() throws Exception {
        // tapAd is a private static, so setAccessible is needed before get(null) can read it.
        java.lang.reflect.Field sdk = TapAdSdk.class.getDeclaredField("tapAd");
        sdk.setAccessible(true);
        ((TapAdImpl) sdk.get(null)).initialized = false;
    }

    @org.junit.Before
    @org.junit.After
    public void reset() throws Exception {
        resetSdk();
    }

    /**
     * Starts one load and waits through TapAdInitTest.waitUntil until results has grown past its
     * size before the call. This way the loads in the failure loop run one after another and their
     * codes line up in space order.
     */
    void load(TapAdNative ads, long space) throws InterruptedException {
        int before = results.size();
        ads.loadRewardVideoAd(new AdRequest.Builder().withSpaceId(space).withUserId("u1").withRewardName("coin").withRewardAmount(3).build(),
                new TapAdNative.RewardVideoAdListener() {
                    @Override public void onError(int code, String message) { results.add(code); }
                    @Override public void onRewardVideoAdLoad(TapRewardVideoAd ad) { results.add(ad); }
                    @Override public void onRewardVideoCached(TapRewardVideoAd ad) { }
                });
        TapAdInitTest.waitUntil(() -> results.size() > before);
    }

    @Test
    public void anAdParcelledToItsScreenKeepsItsLoadIdAndExperiments() {
        com.tapsdk.tapad.model.entities.AdInfo ad = new com.tapsdk.tapad.model.entities.AdInfo(
                com.tapsdk.tapad.model.entities.TapAdResp.AdObject.newBuilder().setTrackId("t1").build(),
                new com.tapsdk.tapad.model.entities.TrackBackData(11, "server-request", "uuid"));
        // The snapshot is built from one experiment key. bindExperimentRequestContext attaches it
        // along with "load-request", 1001 and "adn-device", which the copy must give back.
        ConfigSnapshot snapshot = ConfigSnapshot.of(AdSettings.fromExperiments(List.of(new ExperimentKey("e1", "v1", "device", "adn", "feature"))), null);
        ad.bindExperimentRequestContext(snapshot, "load-request", 1001, "adn-device");

        android.os.Parcel parcel = android.os.Parcel.obtain();
        ad.writeToParcel(parcel, 0);
        // Rewinding to position 0 makes createFromParcel read from the start of what writeToParcel
        // wrote.
        parcel.setDataPosition(0);
        com.tapsdk.tapad.model.entities.AdInfo copy = com.tapsdk.tapad.model.entities.AdInfo.CREATOR.createFromParcel(parcel);

        assertEquals("load-request", copy.getOriginLoadRequestId());
        // After the copy, the origin load id and the server's request id stay separate values.
        assertEquals("server-request", copy.trackBackData.requestId);
        assertNotNull(ad.getExperimentRequestContext().experiment.videoIds);
        // The experiment's videoIds on the original must be non-null and must equal those on the
        // copy.
        assertEquals(ad.getExperimentRequestContext().experiment.videoIds, copy.getExperimentRequestContext().experiment.videoIds);
        assertEquals("adn-device", copy.getExperimentRequestContext().sdkRequestId);
    }

    @Test
    public void aFilledSpaceLoadsTheRewardVideoAndFailuresCarryTheirCodes() throws Exception {
        // Space 11 is served an ad, 12 fails, 13 is garbled, and 14 is in no set and gets no ad.
        TapAdServerStandIn server = TapAdServerStandIn.serve(TapAdInitTest.KEY, "11");
        server.failingSpaces.add(12L);
        server.garbledSpaces.add(13L);
        Context app = RuntimeEnvironment.getApplication();
        TapAdSdk.init(app, new TapAdConfig.Builder().withMediaId(1001).withMediaKey(TapAdInitTest.KEY).withMediaVersion("1")
                .withCustomController(new TapAdCustomController() { }).build());
        // Loads begin only once CacheManager reports initialized, because init finishes later than
        // the call.
        TapAdInitTest.waitUntil(() -> CacheManager.getInstance().initialized);
        TapAdNative ads = TapAdManager.get().createAdNative(app);

        load(ads, 11);
        // A filled space yields a RewardVideoAd with incentive time 5, space 11 and the request's
        // reward name.
        assertTrue("load: " + results, results.get(0) instanceof RewardVideoAd);
        RewardVideoAd ad = (RewardVideoAd) results.get(0);
        assertEquals(5, ad.adInfo.incentiveTime);
        assertEquals(11, ad.adInfo.spaceId);
        assertEquals("coin", ad.request.rewardName);
        assertTrue(ad.isValid());
        TapAdReq.BidRequest bid = server.bidRequests.get(0);
        assertEquals(ad.request.requestId, bid.getRequestId());
        assertEquals(11, bid.getImpressions(0).getSpaceId());
        assertEquals(1001, bid.getMedia().getMediaId());
        assertEquals("5.1.2.3", bid.getMedia().getSdk().getVersion());
        assertEquals(TapAdReq.Platform.PLATFORM_ANDROID, bid.getDevice().getOs());
        assertFalse(bid.getDevice().getDeviceIds().getUniqueId().isEmpty());
        assertTrue(bid.getExt().contains("\"installed_wx\":0"));

        // The ad travels to its screen in a Parcel: as its bid-reply object plus its request ids and media.
        android.os.Parcel parcel = android.os.Parcel.obtain();
        ad.adInfo.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        com.tapsdk.tapad.model.entities.AdInfo copy = com.tapsdk.tapad.model.entities.AdInfo.CREATOR.createFromParcel(parcel);
        assertEquals(ad.adInfo.trackId, copy.trackId);
        assertEquals(ad.adInfo.trackBackData.requestUuid, copy.trackBackData.requestUuid);
        assertEquals(1001, copy.mediaId);
        assertEquals(5, copy.incentiveTime);
        assertEquals(ad.adInfo.materialInfo.videoInfoList.get(0).videoUrl, copy.materialInfo.videoInfoList.get(0).videoUrl);

        for (long space : new long[]{12, 13, 14}) load(ads, space);
        // Failure codes in space order 12, 13, 14: 500, 102001, then the code of
        // TrackEvent.COMMON_NO_AD_ERROR.
        assertEquals(List.of(500, 102001, TrackEvent.COMMON_NO_AD_ERROR.errorCode.code), results.subList(1, 4));
        server.stop();
    }
}
