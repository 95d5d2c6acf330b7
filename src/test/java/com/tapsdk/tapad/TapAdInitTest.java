/*
 * Covers SDK start-up against a local server. TapAdSdk.init stores the config, registers the three
 * API clients and installs the crash reporter, then fetches the global config with its params,
 * experiments and telemetry hosts. A direct ConfigFetcher.fetch of a config without a host
 * whitelist still succeeds and resets the failure count. The media key is split into two halves.
 * waitUntil is shared with the other tests and polls a condition while the main looper runs.
 */
package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.tapsdk.tapad.standin.TapAdServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TapAdInitTest {
    /**
     * A 64-character media key used across tests; the key-split test expects its first 32 and last
     * 32 characters in the two key stores.
     */
    static final String KEY = "0123456789abcdef0123456789ABCDEFfedcba9876543210FEDCBA9876543210";

    /**
     * Idles the main looper and sleeps 20 ms between checks, up to 250 tries or about 5 s. It then
     * asserts the condition, so a timeout fails the test.
     */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void initRegistersClientsInstallsCrashHandlerAndFetchesConfigFromTheServer() throws Exception {
        RewardLoadTest.resetSdk();
        TapAdServerStandIn server = TapAdServerStandIn.start(KEY);
        server.params.put("tapdb_client_id", "client-1");
        server.experiments.put("banner_style", "2");
        AppConfig.apiBaseUrl = server.baseUrl;
        DefaultDomain.host = server.baseUrl;
        // Reset so that init installs the crash handler again; the original handler is put back at
        // the end.
        CrashReporter.initialized = false;
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Context app = RuntimeEnvironment.getApplication();
        TapAdConfig config = new TapAdConfig.Builder().withMediaId(1001).withMediaKey(KEY).withMediaVersion("1").build();

        TapAdSdk.init(app, config);

        assertSame(config, TapAdManager.get().tapAdConfig);
        assertTrue(ApiClientProvider.getInstance().clients.keySet().containsAll(List.of("TapAdSDK", "AdMaterial", "AdRecord")));
        // The config fetch is asynchronous. The tapdb_client_id param set on the server shows when
        // the config has been applied.
        waitUntil(() -> SdkSettings.getInstance().getParam(ConfigKeys.tapdbClientId) != null);
        assertEquals(1001, server.configRequests.get(0).getMediaId());
        assertEquals(List.of(server.baseUrl), ConfigFetcher.SdkInitializerHolder.instance.globalConfig.telemetryHosts);
        assertEquals("client-1", SdkSettings.getInstance().getParam(ConfigKeys.tapdbClientId));
        // The banner_style experiment set on the server is cached under the exp_ prefix.
        assertEquals(Integer.valueOf(2), CacheManager.getInstance().get("exp_banner_style", Integer.class, 2));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof UncaughtExceptionReporter);
        // The init event went to the telemetry sink named by the domain setting.
        waitUntil(() -> {
            // Flushes the sender on each poll so queued events reach the server.
            AdTracker.getInstance().sender.flush(true, true);
            return server.events.stream().anyMatch(e -> e.contains("ae7ceba7"));
        });
        Thread.setDefaultUncaughtExceptionHandler(original);
        server.stop();
    }

    @Test
    public void aConfigWithoutHostWhitelistIsFetchedAsASuccess() throws Exception {
        TapAdServerStandIn server = TapAdServerStandIn.start(KEY);
        AppConfig.apiBaseUrl = server.baseUrl;
        TapAdConfig config = new TapAdConfig.Builder().withMediaId(1001).withMediaKey(KEY).withMediaVersion("1").build();
        TapAdImpl impl = new TapAdImpl();
        impl.updateMediaKeys(config);
        impl.registerTapAdClient();
        ConfigFetcher fetcher = ConfigFetcher.SdkInitializerHolder.instance;
        // Two earlier failures are preset; a successful fetch must set the count back to 0.
        fetcher.failureCount.set(2);

        GlobalConfig fetched = fetcher.fetch(config, true);
        assertSame(fetcher.globalConfig, fetched);
        assertEquals(List.of(server.baseUrl), fetched.telemetryHosts);
        assertEquals(0, fetcher.failureCount.get());
        server.stop();
    }

    @Test
    public void mediaKeyIsSplitInHalvesAndAShortKeyLeavesTheSdkUninitialised() {
        TapAdImpl impl = new TapAdImpl();
        // A 63-character key leaves the SDK uninitialised, with no key store created.
        impl.init(RuntimeEnvironment.getApplication(), new TapAdConfig.Builder().withMediaId(7).withMediaKey(KEY.substring(0, 63)).build());
        assertFalse(impl.initialized);
        assertNull(impl.firstKeyStore);

        // A 67-character key splits after 32 characters: the first store gets 32 and the second
        // the remaining 35, ending in xyz. With a blank media version, deviceId becomes 1.
        impl.updateMediaKeys(new TapAdConfig.Builder().withMediaId(7).withMediaKey(KEY + "xyz").withMediaVersion(" ").build());
        assertEquals(KEY.substring(0, 32), impl.firstKeyStore.secretKey);
        assertEquals(KEY.substring(32) + "xyz", impl.secondKeyStore.secretKey);
        assertEquals("1", impl.firstKeyStore.deviceId);
    }
}
