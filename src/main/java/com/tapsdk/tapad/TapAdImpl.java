/*
 * Handles SDK start-up and later changes to runtime settings. init runs under the class lock: it
 * checks that the media key has at least 64 characters, stores the config and global settings,
 * splits the key into two session tokens, and registers three HTTP clients. It does these in that
 * order so the key interceptors exist before the clients are built, then sets initialized and
 * hands the slower work to doInit on an I/O thread. doInit initializes the cache, settings, ad
 * manager and telemetry, then reports start-up, duration or failure events, reading the last
 * session id from the persistent cache.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.log.TapADLogger;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.OkHttpClient;

public final class TapAdImpl implements ITapAd {
    public volatile TapAdConfig config;
    /**
     * Created on the first updateMediaKeys call and updated in place afterwards, so the objects
     * handed to the request interceptors stay the same ones.
     */
    public SessionToken firstKeyStore;
    public SessionToken secondKeyStore;
    public volatile String data = "";
    public final GlobalSettingsStore globalSettings = new GlobalSettingsStore();
    public volatile boolean initialized = false;
    /**
     * Set when a valid init starts; doInit measures the full start-up time from it, including the
     * part run on the caller's thread.
     */
    public long initStartTime = 0;
    /**
     * Filled by reportInit from the persistent cache; the duration and failure reports fall back
     * to the cache while it is still null or empty.
     */
    public volatile String previousSessionId = null;

    public final void updateMediaKeys(TapAdConfig tapAdConfig) {
        // A null config, or a key shorter than 64 characters, changes neither token.
        if (tapAdConfig != null && tapAdConfig.mMediaKey != null && tapAdConfig.mMediaKey.length() >= 64) {
            // The key is split at character 32: a 64-character key gives two 32-character halves,
            // and a 70-character key gives 32 and 38.
            String substring = tapAdConfig.mMediaKey.substring(0, 32);
            String substring2 = tapAdConfig.mMediaKey.substring(32);
            // A null, empty or whitespace-only version is replaced by "1".
            String mediaVersion = (tapAdConfig.mMediaVersion == null || tapAdConfig.mMediaVersion.trim().length() == 0) ? "1" : tapAdConfig.mMediaVersion;
            SessionToken sessionToken = this.firstKeyStore;
            if (sessionToken == null) {
                this.firstKeyStore = new SessionToken(tapAdConfig.mMediaId, substring, mediaVersion);
            } else {
                sessionToken.update(tapAdConfig.mMediaId, substring, mediaVersion);
            }
            SessionToken sessionToken2 = this.secondKeyStore;
            if (sessionToken2 == null) {
                this.secondKeyStore = new SessionToken(tapAdConfig.mMediaId, substring2, mediaVersion);
            } else {
                sessionToken2.update(tapAdConfig.mMediaId, substring2, mediaVersion);
            }
        }
    }

    public final void registerAdMaterialClient() {
        HttpClientHolder httpClientHolder = HttpClientHolder.getInstance();
        SessionToken firstToken = this.firstKeyStore;
        SessionToken secondToken = this.secondKeyStore;
        // newBuilder derives a client that shares the base client's settings and connection pool,
        // so the interceptors added here do not change the shared client.
        OkHttpClient.Builder builder = httpClientHolder.client.newBuilder();
        // Each token adds its interceptor only when it exists; updateMediaKeys, which init calls
        // first, sets both.
        if (firstToken != null) {
            builder.addInterceptor(new PrimaryKeyInterceptor(firstToken));
        }
        if (secondToken != null) {
            builder.addInterceptor(new SecondaryKeyInterceptor(secondToken));
        }
        OkHttpClient client = builder.build();
        HttpClient.Builder apiBuilder = new HttpClient.Builder();
        apiBuilder.httpClient = client;
        apiBuilder.baseUrl = "";
        apiBuilder.userAgent = "TapADNSdk/5.1.2.3";
        HttpClient apiClient = new HttpClient(apiBuilder);
        ApiClientProvider.Holder.INSTANCE.clients.put("AdMaterial", apiClient);
    }

    public final synchronized void applyGlobalSettings(TapAdConfig tapAdConfig) {
        if (tapAdConfig == null) {
            return;
        }
        // The merged data and a snapshot of the settings are written into the config object
        // itself, so code holding the config sees the latest values.
        tapAdConfig.data = this.globalSettings.mergeData(this.data);
        tapAdConfig.setMediaGlobalSettings(this.globalSettings.snapshot());
    }

    public static void registerAdRecordClient() {
        // The recordClientRegistered flag, guarded by the same class lock that preJump uses,
        // limits this client to one registration per process; unlike the other two clients, it
        // carries no key interceptors.
        synchronized (NavigationHandlerHolder.class) {
            if (!NavigationHandlerHolder.recordClientRegistered) {
                OkHttpClient client = HttpClientHolder.getInstance().client;
                HttpClient.Builder apiBuilder = new HttpClient.Builder();
                apiBuilder.httpClient = client;
                apiBuilder.baseUrl = "";
                apiBuilder.userAgent = "TapADNSdk/5.1.2.3";
                HttpClient apiClient = new HttpClient(apiBuilder);
                ApiClientProvider.Holder.INSTANCE.clients.put("AdRecord", apiClient);
                NavigationHandlerHolder.recordClientRegistered = true;
            }
        }
    }

    public final void registerTapAdClient() {
        String baseUrl = AppConfig.apiBaseUrl;
        HttpClientHolder httpClientHolder = HttpClientHolder.getInstance();
        SessionToken firstToken = this.firstKeyStore;
        SessionToken secondToken = this.secondKeyStore;
        OkHttpClient.Builder builder = httpClientHolder.client.newBuilder();
        if (firstToken != null) {
            builder.addInterceptor(new PrimaryKeyInterceptor(firstToken));
        }
        if (secondToken != null) {
            builder.addInterceptor(new SecondaryKeyInterceptor(secondToken));
        }
        OkHttpClient client = builder.build();
        HttpClient.Builder apiBuilder = new HttpClient.Builder();
        apiBuilder.baseUrl = baseUrl;
        apiBuilder.httpClient = client;
        // The SDK user agent is only sent to whitelisted hosts.
        apiBuilder.userAgent = TextUtils.isEmpty(baseUrl) || !UserAgentHelper.matchesMonitorUrl(baseUrl) ? "" : "TapADNSdk/5.1.2.3";
        // Only a null base URL is rejected; an empty one passes. This runs inside init before
        // initialized is set, so the exception leaves the instance uninitialized and a later init
        // call starts over.
        if (apiBuilder.baseUrl == null) {
            throw new IllegalStateException("baseUrl required");
        }
        HttpClient apiClient = new HttpClient(apiBuilder);
        ApiClientProvider.Holder.INSTANCE.clients.put("TapAdSDK", apiClient);
    }

    public final void reportInit(TapAdConfig tapAdConfig) {
        try {
            Map map = new EventBuilder().put("config_enabled", Boolean.valueOf(tapAdConfig != null)).build();
            if (tapAdConfig != null) {
                map.put("debug_mode", tapAdConfig.mIsDebug);
                map.put("reporting_interval", 60);
                map.put("media_id", tapAdConfig.mMediaId);
            }
            try {
                // Scope 2 reads the persistent cache; before CacheManager.initialize this throws
                // IllegalStateException, which is caught, so the event then carries only the
                // config fields.
                String str = (String) CacheManager.getInstance().get("previous_session_id", String.class, 2);
                this.previousSessionId = str;
                if (str != null && !str.isEmpty()) {
                    map.put("previous_session_id", str);
                }
            } catch (Exception unused) {
            }
            AdTracker.getInstance().trackEvent("ae7ceba7", map);
        } catch (Exception unused2) {
        }
    }

    private void doInit(Context context, TapAdConfig tapAdConfig, long j) {
        System.currentTimeMillis();
        try {
            FlagHolder.setup(context);
            // Needs AppContextHolder, which init sets before scheduling this method, and must come
            // before reportInit, which reads the persistent cache.
            CacheManager.getInstance().initialize();
            try {
                SdkSettings sdkSettings = SdkSettings.getInstance();
                sdkSettings.init(context);
                AdTracker adTracker = AdTracker.getInstance();
                AdSettings telemetryConfig = sdkSettings.adSettings;
                long mediaId = adTracker.lastRequestTime = tapAdConfig.mMediaId;
                // Grouped events are sent only when the settings carry an enabled telemetry
                // config; any failure in this block is ignored and start-up continues.
                if (telemetryConfig != null && telemetryConfig.enabled) {
                    adTracker.strategyCache.settings = telemetryConfig.enabled ? telemetryConfig : AdSettings.DEFAULT;
                    adTracker.groupAndSendEvents(telemetryConfig, "", mediaId, adTracker.resolveDeviceId());
                }
            } catch (Exception unused) {
            }
            // Not wrapped in its own try, so an exception here skips telemetry, the start-up
            // events and the download trackers, and goes to the failure report below.
            TapAdManager.get().init(context, tapAdConfig);
            try {
                SdkInitializer.INSTANCE.init(context, tapAdConfig);
            } catch (Throwable unused2) {
            }
            initTelemetry(context, tapAdConfig);
            reportInit(tapAdConfig);
            try {
                DownloadTracker.getInstance().init(context);
                AppMonitor.getInstance().init(context);
                // An install started before the last exit is reported if its package is now present.
                PendingInstallTracker.restorePendingAsync(context);
            } catch (Exception unused3) {
            }
            // Measured from initStartTime, so it covers the synchronous part of init plus this
            // method; a start at 1000 ms and an end here at 1350 ms reports 350.
            long currentTimeMillis2 = System.currentTimeMillis() - this.initStartTime;
            System.currentTimeMillis();
            reportInitDuration(currentTimeMillis2);
        } catch (Exception e) {
            try {
                // The failure event carries the exception message and stack trace, plus the media
                // id and previous session id when they can be found.
                Map map = new EventBuilder().put("error_message", e.getMessage()).put("error_stack_trace", StackTraceUtils.toStackTraceString(e)).build();
                TapAdConfig currentConfig = this.config;
                if (currentConfig != null) {
                    map.put("media_id", currentConfig.mMediaId);
                }
                String str = this.previousSessionId;
                if (str == null || str.isEmpty()) {
                    try {
                        // The cache is itself uninitialized if the failure came from
                        // CacheManager.initialize, so this lookup's exception is caught too.
                        str = (String) CacheManager.getInstance().get("previous_session_id", String.class, 2);
                    } catch (Exception unused4) {
                    }
                }
                if (str != null && !str.isEmpty()) {
                    map.put("previous_session_id", str);
                }
                AdTracker.getInstance().trackEvent("3205d189", map);
            } catch (Exception unused5) {
            }
        }
    }

    public static void initTelemetry(Context context, TapAdConfig tapAdConfig) {
        AdTracker adTracker = AdTracker.getInstance();
        // Every call re-enables the tracker, turns its debug logging off and stores the media id,
        // even when the later steps set no sender.
        adTracker.enabled = true;
        boolean firstSender = false;
        adTracker.debugLogging = false;
        if (tapAdConfig != null) {
            adTracker.lastRequestTime = tapAdConfig.mMediaId;
        }
        ConfigDomainFilter.DomainConfig domainConfig = null;
        Context context2;
        if (context != null) {
            context2 = context.getApplicationContext();
        } else {
            context2 = null;
        }
        // Only the application context is stored; a null context leaves both it and the
        // DeviceIdHelper unset.
        adTracker.context = context2;
        if (context2 != null) {
            adTracker.config = new DeviceIdHelper(adTracker.context);
            boolean cacheInitialized = CacheManager.getInstance().initialized;
        }
        // Endpoint setup uses the given context when there is one and falls back to the tracker's
        // stored context; with neither, no sender is set.
        Context context3 = context != null ? context : adTracker.context;
        if (context3 != null) {
            String host = DefaultDomain.host;
            ConfigDomainFilter configDomainFilter = new ConfigDomainFilter(context3, host);
            try {
                GlobalConfig globalConfig = ConfigFetcher.SdkInitializerHolder.instance.globalConfig;
                if (globalConfig != null) {
                    List<String> hosts = globalConfig.telemetryHosts;
                    if (hosts != null && !hosts.isEmpty()) {
                        List<String> configuredHosts = globalConfig.telemetryHosts;
                        if (configuredHosts != null && !configuredHosts.isEmpty()) {
                            // The first entry that isBlank does not reject is used, trimmed; if
                            // every entry is rejected, DefaultDomain.host stays.
                            for (String next : configuredHosts) {
                                if (ConfigDomainFilter.isBlank(next)) {
                                    continue;
                                }
                                host = next.trim();
                                break;
                            }
                        }
                        List<String> fallbackHosts = ConfigDomainFilter.sanitize(globalConfig.fallbackHosts);
                        int interval = globalConfig.interval;
                        if (interval <= 0) {
                            interval = 1;
                        }
                        String resolvedHost = ConfigDomainFilter.isBlank(host) ? configDomainFilter.defaultHost : host.trim();
                        List<String> resolvedFallbackHosts = ConfigDomainFilter.sanitize(fallbackHosts);
                        int resolvedInterval = interval <= 0 ? configDomainFilter.defaultInterval : interval;
                        domainConfig = new ConfigDomainFilter.DomainConfig(resolvedInterval, resolvedHost, resolvedFallbackHosts);
                    }
                }
            } catch (Throwable unused) {
            }
            // Any throwable while reading the global config leaves domainConfig null, so the
            // stored config from load is tried next, and then the filter's defaults with no
            // fallback hosts.
            if (domainConfig == null) {
                domainConfig = configDomainFilter.load();
            }
            if (domainConfig == null) {
                domainConfig = new ConfigDomainFilter.DomainConfig(configDomainFilter.defaultInterval, configDomainFilter.defaultHost, Collections.emptyList());
            }
            boolean z = tapAdConfig != null && tapAdConfig.mIsDebug;
            DeviceIdHelper deviceIdHelper = adTracker.config;
            String str = "";
            if (deviceIdHelper != null) {
                try {
                    Context context4 = deviceIdHelper.context;
                    if (context4 != null) {
                        // The device id stays empty when there is no helper, no context, or any
                        // failure while reading it.
                        str = AdnIdProvider.get(context4).getId();
                    }
                } catch (Throwable unused2) {
                }
            }
            ConfigListener configListener = new ConfigListener(context3, "tap_adn", domainConfig.host, "YOUR_TELEMETRY_APP_KEY", str, "tap_adn", domainConfig.interval, domainConfig.fallbackHosts, z);
            // When the native core is not ready, nothing more happens: the tracker keeps its
            // previous sender, and this call installs no crash reporter.
            if (!configListener.nativeReady) {
                new IllegalStateException("Rust telemetry native core is not configured");
            } else {
                configListener.callback = new TrackerEventCallback(adTracker);
                if (adTracker.sender == null) {
                    firstSender = true;
                }
                adTracker.sender = configListener;
                GlobalConfig globalConfig2 = ConfigFetcher.SdkInitializerHolder.instance.globalConfig;
                if (globalConfig2 != null) {
                    EventSender configListener2 = adTracker.sender;
                    if (configListener2 != null) {
                        try {
                            String str2 = DefaultDomain.host;
                            List<String> list2 = globalConfig2.telemetryHosts;
                            if (list2 != null && !list2.isEmpty()) {
                                for (String next2 : list2) {
                                    if (ConfigDomainFilter.isBlank(next2)) {
                                        continue;
                                    }
                                    str2 = next2.trim();
                                    break;
                                }
                            }
                            List<String> fallbackHosts2 = ConfigDomainFilter.sanitize(globalConfig2.fallbackHosts);
                            int interval2 = globalConfig2.interval;
                            // Endpoints are pushed again from the current global config, using the
                            // same host choice and minimum interval of 1 as above; failures are
                            // ignored.
                            configListener2.updateEndpoints(interval2 > 0 ? interval2 : 1, str2, fallbackHosts2);
                        } catch (Throwable unused3) {
                        }
                    }
                }
                new CrashReporter(context3, adTracker.sender, adTracker.config).install();
                adTracker.flushPending();
                // Events queued before the first sender existed are replayed now.
                if (firstSender && !adTracker.pendingEvents.isEmpty()) {
                    try {
                        while (!adTracker.pendingEvents.isEmpty()) {
                            AdTracker.PendingEvent poll = adTracker.pendingEvents.poll();
                            if (poll != null) {
                                HashMap hashMap = new HashMap(poll.params);
                                // Each replayed event keeps its original parameters plus
                                // cache_time, the timestamp from when it was queued.
                                hashMap.put("cache_time", poll.timestamp);
                                adTracker.enqueueEvent(poll.name, (Map) hashMap);
                                if (adTracker.debugLogging) {
                                    Objects.toString(poll.params.get("timestamp"));
                                }
                            }
                        }
                    } catch (Exception unused4) {
                    }
                }
            }
        }
    }

    public final void reportInitDuration(long j) {
        try {
            Map map = new EventBuilder().put("init_duration", Long.valueOf(j)).build();
            TapAdConfig currentConfig = this.config;
            if (currentConfig != null) {
                map.put("media_id", currentConfig.mMediaId);
            }
            String str = this.previousSessionId;
            if (str == null || str.isEmpty()) {
                try {
                    str = (String) CacheManager.getInstance().get("previous_session_id", String.class, 2);
                } catch (Exception unused) {
                }
            }
            if (str != null && !str.isEmpty()) {
                map.put("previous_session_id", str);
            }
            AdTracker.getInstance().trackEvent("1ea8f9c4", map);
        } catch (Exception unused2) {
        }
    }

    @Override // com.tapsdk.tapad.ITapAd
    public final void init(Context context, TapAdConfig tapAdConfig) {
        synchronized (TapAdImpl.class) {
            // The log level is set on every call, even when the instance is already initialized or
            // the config is rejected.
            TapADLogger.setLevel(tapAdConfig != null && tapAdConfig.mIsDebug ? TapADLogger.Level.DEBUG : TapADLogger.Level.INFO);
            // A null config, or one whose media key is null or shorter than 64 characters, is
            // ignored without an exception and leaves the instance uninitialized.
            if (!this.initialized && tapAdConfig != null) {
                String mediaKey = tapAdConfig.mMediaKey;
                if (mediaKey != null && mediaKey.length() >= 64) {
                    this.initStartTime = System.currentTimeMillis();
                    this.config = tapAdConfig;
                    // Initial settings join the shared store before applyGlobalSettings writes the
                    // merged view into the config.
                    for (Map.Entry<String, String> entry : tapAdConfig.initialMediaGlobalSettings.entrySet()) {
                        this.globalSettings.put(entry.getKey(), entry.getValue());
                    }
                    DeviceInfoCache deviceInfoCache = DeviceInfoCache.DeviceInfoCacheHolder.INSTANCE;
                    TapAdCustomController customController = tapAdConfig.mCustomController;
                    deviceInfoCache.setCanUsePhoneState(customController != null && customController.isCanUsePhoneState());
                    this.data = tapAdConfig.data;
                    applyGlobalSettings(this.config);
                    // Must run before doInit, whose CacheManager.initialize reads the application
                    // context from AppContextHolder.
                    AppContextHolder.initAppContext(context);
                    UserAgentHelper netWhitelist = UserAgentHelper.Holder.INSTANCE;
                    netWhitelist.contextRef = new WeakReference<>(context);
                    netWhitelist.loadMonitorUrlsAsync(context);
                    updateMediaKeys(this.config);
                    registerTapAdClient();
                    registerAdMaterialClient();
                    registerAdRecordClient();
                    TapAdManager.get().tapAdConfig = tapAdConfig;
                    // Set before doInit runs, so a second init returns at once even while the
                    // background work is still going, and a failure inside doInit does not reset
                    // it.
                    this.initialized = true;
                    long currentTimeMillis = System.currentTimeMillis() - this.initStartTime;
                    Context applicationContext = context.getApplicationContext();
                    AsyncUtils.executeIo(() -> {
                        doInit(applicationContext, tapAdConfig, currentTimeMillis);
                    });
                    return;
                }
                String mediaKey1 = tapAdConfig.mMediaKey;
                Objects.toString(mediaKey1 == null ? "null" : Integer.valueOf(mediaKey1.length()));
            }
        }
    }

    @Override // com.tapsdk.tapad.ITapAd
    public final void preJump(MediaPreConversionHook mediaPreConversionHook) {
        synchronized (NavigationHandlerHolder.class) {
            // Stored under the same class lock that guards record-client registration; a later
            // call replaces the earlier hook.
            NavigationHandlerHolder.handler = mediaPreConversionHook;
        }
    }

    @Override // com.tapsdk.tapad.ITapAd
    public final synchronized void putMediaGlobalSettings(String str, String str2) {
        if (!this.globalSettings.put(str, str2)) {
            return;
        }
        TapAdConfig tapAdConfig = this.config;
        // Before init the config is null, so the value waits in the store until init applies it.
        if (tapAdConfig != null) {
            applyGlobalSettings(tapAdConfig);
        }
    }
}
