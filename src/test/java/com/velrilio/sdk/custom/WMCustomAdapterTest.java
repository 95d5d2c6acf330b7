/*
 * Checks that a custom banner adapter holds its load until its network proxy reports init, then
 * loads with the strategy's bidFloor. It also checks that after a failed init both the held load
 * and a later one fail through the connector.
 */
package com.velrilio.sdk.custom;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.base.WMAdConnector;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.strategy.AdStrategy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WMCustomAdapterTest {
    private final List<String> events = new ArrayList<>();

    /** A network whose init ends only when the test says so. */
    static class Proxy extends WMCustomAdapterProxy {
        /**
         * Does nothing, so init stays pending until the test calls callInitSuccess or
         * callInitFail.
         */
        @Override public void initializeADN(Context context, Map<String, Object> extra) {}
        @Override public void notifyPrivacyStatusChange() {}
        @Override public String getNetworkSdkVersion() { return "1"; }
        @Override public int baseOnToBidCustomAdapterVersion() { return 1; }
    }

    class Banner extends WMCustomBannerAdapter {
        @Override public void loadAd(Context c, Map<String, Object> local, Map<String, Object> server) {
            // Records the bidFloor from the server map, so "load 5" shows strategy.bidFloor
            // reaching it.
            events.add("load " + server.get("bidFloor"));
            callLoadSuccess();
        }
        @Override public boolean isReady() { return true; }
    }

    private final WMAdConnector connector = new WMAdConnector() {
        @Override public void adapterDidLoadAdSuccessAd(WMAdBaseAdapter a, AdStrategy s) { events.add("loaded"); }
        @Override public void adapterDidFailToLoadAd(WMAdBaseAdapter a, AdStrategy s, WMAdapterError e) { events.add(e.getMessage()); }
    };

    @Test
    public void aLoadWaitsForTheNetworksInitAndFailsWithIt() {
        Context context = RuntimeEnvironment.getApplication();
        AdStrategy strategy = new AdStrategy();
        strategy.bidMode = 1;
        strategy.bidFloor = 5;
        WindMillAdRequest request = new WindMillAdRequest("p1", "u1", 7, "l1", null);
        Proxy proxy = new Proxy();
        Banner first = new Banner();
        first.initWithAdConnector(proxy, connector);
        first.initializeSdk(context, strategy, null);
        first.loadInnerAd(context, null, request, strategy, true);
        // The load is held while init is pending.
        assertEquals(List.of(), events);
        // Init success releases the held load, which then succeeds.
        proxy.callInitSuccess();
        assertEquals(List.of("load 5", "loaded"), events);
        events.clear();
        Proxy failing = new Proxy();
        Banner second = new Banner();
        second.initWithAdConnector(failing, connector);
        second.initializeSdk(context, strategy, null);
        second.loadInnerAd(context, null, request, strategy, true);
        // A failed init fails the held load with the init's message; a load made afterwards fails
        // at once with the init status instead of waiting.
        failing.callInitFail(3, "down");
        second.loadInnerAd(context, null, request, strategy, true);
        assertEquals(List.of("init fail:down", "init fail:initStatus 1"), events);
    }
}
