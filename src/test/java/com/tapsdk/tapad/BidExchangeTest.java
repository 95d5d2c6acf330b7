/*
 * Exercises bid requests against a TapAdServerStandIn server. setUp points AppConfig.apiBaseUrl at
 * the server's base URL and registers a TapAdImpl with media id 1001 and TapAdInitTest.KEY, and
 * only then creates the HttpClient. The server's filledSpaces, failingSpaces and garbledSpaces
 * sets decide how each space is answered, and bidRequests records each request that arrived. Every
 * test starts its own server and tearDown stops it.
 */
package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tapsdk.tapad.internal.CommonListener;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.TapAdReq;
import com.tapsdk.tapad.model.entities.TapAdResp;
import com.tapsdk.tapad.model.entities.TrackBackData;
import com.tapsdk.tapad.standin.TapAdServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BidExchangeTest {
    TapAdServerStandIn server;
    HttpClient client;

    @Before
    public void setUp() throws Exception {
        server = TapAdServerStandIn.start(TapAdInitTest.KEY);
        AppConfig.apiBaseUrl = server.baseUrl;
        TapAdImpl impl = new TapAdImpl();
        impl.updateMediaKeys(new TapAdConfig.Builder().withMediaId(1001).withMediaKey(TapAdInitTest.KEY).build());
        impl.registerTapAdClient();
        client = ApiClientProvider.getInstance().create("");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a bid request with one impression for the given space. Its request id is "r-" plus
     * the space, so space 5 gives "r-5", which the first test reads back from the server's
     * recorded requests.
     */
    static TapAdReq.BidRequest bid(long space) {
        return TapAdReq.BidRequest.newBuilder().setRequestId("r-" + space)
                .addImpressions(TapAdReq.ImpressionObject.newBuilder().setSpaceId(space)).build();
    }

    @Test
    public void aFilledSpaceComesBackThroughTheKeyEnvelopeAsAnAd() {
        server.filledSpaces.add(5L);
        // Space 5 was added to filledSpaces, so the reply carries an ad. The two empty maps are
        // passed as they are.
        TapAdResp.BidResponse reply = client.requestBid(new HashMap(), new HashMap(), bid(5));
        assertEquals("r-5", server.bidRequests.get(0).getRequestId());
        // The first ad of the reply is wrapped the way a bid reply becomes an AdInfo: the ad plus
        // TrackBackData made from the space, the reply's request id and its reqUuid.
        AdInfo ad = new AdInfo(reply.getAds(0), new TrackBackData(5, reply.getRequestId(), reply.getReqUuid()));
        assertEquals("track-1", ad.trackId);
        assertEquals(5, ad.spaceId);
        // The click monitor URLs point back at the server's /monitor/click path, so the reply's
        // URLs are tied to the base URL the server was started with.
        assertTrue(ad.clickMonitorUrls.get(0).startsWith(server.baseUrl + "/monitor/click"));
    }

    @Test
    public void aConfigWithoutCustomControllerStillGetsTheAdOfItsBid() {
        // The config here has no custom controller and requestAds gets null as its last argument.
        // One returned ad and a recorded impression for space 9 show that the load still reached
        // the server.
        AppContextHolder.initAppContext(RuntimeEnvironment.getApplication());
        server.filledSpaces.add(9L);
        TapAdConfig config = new TapAdConfig.Builder().withMediaId(1001).withMediaKey(TapAdInitTest.KEY).build();
        ArrayList ads = AdLoader.requestAds(new AdRequest.Builder().withSpaceId(9).build(), config, AdType.RewardedAd, null);
        assertEquals(1, ads.size());
        assertEquals(9, server.bidRequests.get(0).getImpressions(0).getSpaceId());
    }

    @Test
    public void aServerErrorAnUnreadableReplyAndNoFillReachTheListenerWithTheirCodes() {
        // Space 6 is answered with a failure and space 7 with an unreadable body. Each requestBid
        // call must throw ApiException, and fail() marks any call that returned normally.
        server.failingSpaces.add(6L);
        server.garbledSpaces.add(7L);
        List<Integer> codes = new ArrayList<>();
        // The listener keeps only the code, so the final assertion checks codes in call order.
        CommonListener listener = (code, message) -> codes.add(code);
        for (long space : new long[]{6, 7}) {
            try {
                client.requestBid(new HashMap(), new HashMap(), bid(space));
                fail("space " + space);
            } catch (ApiException e) {
                // Each caught exception goes through AdErrorReporter with its space and ad type,
                // as a failed load would be reported.
                AdErrorReporter.reportAdError(e, listener, space, AdType.RewardedAd);
            }
        }
        // The no-fill case is an AdRequestException built directly, without any call to the
        // server.
        AdErrorReporter.reportAdError(new AdRequestException("no ad", "r-8"), listener, 8, AdType.RewardedAd);
        // In call order: 500 for space 6, 102001 for space 7, and 103002 for the no-ad exception.
        assertEquals(List.of(500, 102001, 103002), codes);
    }
}
