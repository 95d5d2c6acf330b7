/*
 * Fetches the SDK's global configuration from the server and applies it, through one process-wide
 * instance. fetch builds a protobuf request from the media config, device details, optional device
 * identifiers and stored ad-network ids, and posts it. It then caches the result, points telemetry
 * endpoints at the configured hosts, stores experiment values, applies remote settings and
 * refreshes the host whitelist. fetch is synchronized, so concurrent callers wait for one another,
 * and fetchAsync runs the same work on TaskRunner. A failure counter and a disabled flag persist
 * across calls; once the flag is set, every later fetch returns the cached value without
 * contacting the server.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.tapsdk.tapad.model.entities.TapAdReq;
import com.tapsdk.tapad.model.entities.TapAdResp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigFetcher {
    /**
     * Holder idiom: the JVM initializes this nested class, and so creates the single
     * ConfigFetcher, only on first access to instance.
     */
    public static final class SdkInitializerHolder {
        public static final ConfigFetcher instance;

        static {
            instance = new ConfigFetcher();
        }
    }

    /**
     * Counts server (5xx) failures; fetch resets it to 0 after any call that ends without
     * ApiException, and at 3 it sets disabled.
     */
    public final AtomicInteger failureCount = new AtomicInteger(0);
    /**
     * When true, fetch returns the cached globalConfig, possibly null, even if forceRefresh is
     * requested; nothing in this class clears it again.
     */
    public volatile boolean disabled = false;
    /**
     * Last parsed configuration; it stays at its previous value when the server returns a null
     * response.
     */
    public volatile GlobalConfig globalConfig = null;
    /**
     * Created lazily under the instance lock in getDeviceIdentifiers; volatile so the unlocked
     * first read sees a fully published helper.
     */
    public volatile DeviceIdHelper deviceIdHelper;

    /**
     * Thin wrapper so fetchAsync has a single call that may throw the checked exceptions of fetch.
     */
    private GlobalConfig loadConfig(TapAdConfig tapAdConfig, boolean forceRefresh) throws IOException, JSONException {
        return fetch(tapAdConfig, forceRefresh);
    }

    /**
     * SdkSettings decides whether the response changed anything; only then are the runtime
     * controller refreshed, SdkInitializer re-run with the current TapAdManager config and the
     * tapdb client id token processed. Each step sits in its own try so one failure does not skip
     * the next, and the method never throws. It still returns true when those follow-up steps
     * fail.
     */
    public static boolean applyResponse(TapAdResp.GlobalConfigResponse globalConfigResponse) {
        try {
            boolean applyRemoteConfig = SdkSettings.getInstance().applyRemoteConfig(globalConfigResponse);
            if (applyRemoteConfig) {
                Context appContext = AppContextHolder.getAppContext();

                try {
                    RuntimeController.getInstance().refresh(appContext);
                } catch (Throwable th) {
                    th.getMessage();
                }

                try {
                    SdkInitializer instance = SdkInitializer.getInstance();
                    instance.init(appContext, TapAdManager.get().tapAdConfig);
                    instance.processToken(SdkSettings.getInstance().getParam(ConfigKeys.tapdbClientId));
                } catch (Throwable th) {
                    th.getMessage();
                }

                return true;
            }
            return false;
        } catch (Throwable th) {
            th.getMessage();
        }
        return false;
    }

    /**
     * Returns the JSON that DeviceIdHelper builds from two maps that both carry the Android id,
     * under "android_id" and "androidId". It returns an empty string when there is no app context
     * (no helper can be built) or when anything throws.
     */
    public final String getDeviceIdentifiers(TapAdConfig tapAdConfig) {
        String deviceIdentifiers = "";
        try {
            DeviceIdHelper deviceIdHelper = null;
            if (this.deviceIdHelper != null) {
                deviceIdHelper = this.deviceIdHelper;
            } else {
                Context appContext = AppContextHolder.getAppContext();
                if (appContext != null) {
                    // The second null check inside the lock keeps two threads that both saw null
                    // from creating two helpers.
                    synchronized (this) {
                        if (this.deviceIdHelper == null) {
                            this.deviceIdHelper = new DeviceIdHelper(appContext);
                        }
                        deviceIdHelper = this.deviceIdHelper;
                    }
                }
            }
            if (deviceIdHelper != null) {
                Map<String, String> map = new HashMap<>();
                String resolveAndroidId = DeviceInfoUtils.resolveAndroidId(AppContextHolder.getAppContext(), tapAdConfig);

                if (!TextUtils.isEmpty(resolveAndroidId)) {
                    map.put("android_id", resolveAndroidId);
                }

                // The same resolved id goes into the second map, under the camel-case key that
                // buildDeviceInfoJson receives separately.
                Map<String, String> altIdMap = new HashMap();
                String resolveAndroidId2 = DeviceInfoUtils.resolveAndroidId(AppContextHolder.getAppContext(), tapAdConfig);

                if (!TextUtils.isEmpty(resolveAndroidId2)) {
                    altIdMap.put("androidId", resolveAndroidId2);
                }
                return deviceIdHelper.buildDeviceInfoJson(map, altIdMap);
            }
        } catch (Throwable th) {
            th.getMessage();
            deviceIdentifiers = "";
        }

        return deviceIdentifiers;
    }

    /**
     * Stores each experiment whose name and value are non-empty under the key "exp_" plus its
     * name, writing it twice with the third argument 1 and then 2. Nothing is stored when there is
     * no app context, and storage exceptions are swallowed per entry, so one bad entry never stops
     * the loop.
     */
    public static void registerExperiments(ArrayList<ExperimentEntry> arrayList) {
        for (int i = 0; i < arrayList.size(); i++) {
            ExperimentEntry experimentEntry = arrayList.get(i);
            if (!experimentEntry.name.isEmpty() && !experimentEntry.value.isEmpty()) {
                try {
                    // Values that parse as integers are stored as Integer, for example "3" as 3.
                    // Values such as "1.5", "abc" or " 7" throw here and fall to the catch below,
                    // where they are stored as the original String.
                    Integer intValue = Integer.parseInt(experimentEntry.value);
                    String name = experimentEntry.name;
                    if (AppContextHolder.getAppContext() != null && name != null && name.length() != 0) {
                        try {
                            String key = "exp_".concat(name);
                            CacheManager.getInstance().put(key, intValue, 1);
                            CacheManager.getInstance().put(key, intValue, 2);
                        } catch (IllegalStateException ise) {
                            ise.getMessage();
                        } catch (Exception ignored) {
                        }
                    }
                } catch (Exception e) {
                    // Values that are not integers are stored as strings.
                    String name = experimentEntry.name;
                    String value = experimentEntry.value;
                    if (AppContextHolder.getAppContext() != null && name != null && name.length() != 0) {
                        try {
                            String key = "exp_".concat(name);
                            CacheManager.getInstance().put(key, value, 1);
                            CacheManager.getInstance().put(key, value, 2);
                        } catch (IllegalStateException ise) {
                            ise.getMessage();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }
    }

    public final TaskRunner.Task<GlobalConfig> fetchAsync(TapAdConfig tapAdConfig, boolean forceRefresh) {
        return TaskRunner.call(() -> loadConfig(tapAdConfig, forceRefresh));
    }

    /**
     * Synchronized, so at most one request is built and sent at a time. With a cached config and
     * forceRefresh false, it returns the cache without any network work.
     */
    public final synchronized GlobalConfig fetch(TapAdConfig tapAdConfig, boolean forceRefresh) throws IOException, JSONException {
        if (disabled) {
            return this.globalConfig;
        }
        if (this.globalConfig != null && !forceRefresh) {
            return this.globalConfig;
        }

        HttpClient apiClient = ApiClientProvider.getInstance().create("");
        Map<String, String> map = new HashMap<>();
        Map<String, String> map2 = new HashMap<>();

        TapAdReq.GlobalConfigRequest.Builder globalConfigReqBuilder = TapAdReq.GlobalConfigRequest.newBuilder()
                .setMediaId(tapAdConfig.mMediaId)
                .setSdkInfo(TapAdReq.SdkObject.newBuilder().setVersion("5.1.2.3").setPlatform(TapAdReq.Platform.PLATFORM_ANDROID))
                .setAppInfo(TapAdReq.AppObject.newBuilder().setPackageName(AppContextHolder.getAppContext() == null ? "" : AppContextHolder.getAppContext().getPackageName()))
                .setPlatform(1)
                .setSyncVersion(SdkSettings.getInstance().syncVersion);

        // Media global settings are sent only when present, wrapped as an object under
        // "media_global_settings" in the extra string.
        if (!tapAdConfig.getMediaGlobalSettingsMap().isEmpty()) {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("media_global_settings", new JSONObject(tapAdConfig.getMediaGlobalSettingsMap()));
            globalConfigReqBuilder.setExtra(jSONObject.toString());
        }

        // The device block is best effort: any exception while collecting it leaves deviceObj
        // null, and the request goes out without a device.
        TapAdReq.DeviceObject deviceObj = null;
        try {
            Context appContext = AppContextHolder.getAppContext();
            if (appContext != null) {
                TapAdReq.DeviceObject.Builder deviceBuilder = TapAdReq.DeviceObject.newBuilder();
                deviceBuilder.setOs(TapAdReq.Platform.PLATFORM_ANDROID)
                        .setOsVersion(Build.VERSION.RELEASE == null ? "unknown" : Build.VERSION.RELEASE)
                        .setCarrier(DeviceInfoUtils.getCarrier())
                        .setConnectionType(DeviceInfoUtils.getConnectionType())
                        .setFingerprint(Build.FINGERPRINT == null ? "" : Build.FINGERPRINT)
                        .setProduct(Build.PRODUCT == null ? "" : Build.PRODUCT)
                        .setManufacturer(Build.MANUFACTURER == null ? "" : Build.MANUFACTURER)
                        .setDeviceName(Build.DEVICE == null ? "" : Build.DEVICE)
                        .setHardware(Build.HARDWARE == null ? "" : Build.HARDWARE);
                DisplayMetrics displayMetrics = appContext.getResources().getDisplayMetrics();
                int width = displayMetrics.widthPixels;
                int height = displayMetrics.heightPixels;
                // The longer side is always reported as the width.
                if (height > width) {
                    int swap = width;
                    width = height;
                    height = swap;
                }
                deviceBuilder.setScreenWidth(width).setScreenHeight(height).setDeviceType(DeviceInfoUtils.isTablet(appContext) ? TapAdReq.DeviceType.DeviceType_pad : TapAdReq.DeviceType.DeviceType_mobile);
                long[] memoryInfo = DeviceInfoUtils.getMemoryInfo();
                // Index 1 is sent as total memory and only if positive; index 0 is sent as free
                // memory and is accepted even when zero.
                if (memoryInfo[1] > 0) {
                    deviceBuilder.setTotalMemory(memoryInfo[1]);
                }
                if (memoryInfo[0] >= 0) {
                    deviceBuilder.setFreeMemory(memoryInfo[0]);
                }
                long storageKb = DeviceInfoUtils.getStorageKb();
                if (storageKb > 0) {
                    // Kilobytes are converted to bytes: 64,000,000 KB becomes 65,536,000,000
                    // bytes. Zero or negative sizes are left out.
                    deviceBuilder.setStorageSize(storageKb * 1024);
                }
                TapAdReq.DeviceIds.Builder idsBuilder = TapAdReq.DeviceIds.newBuilder();
                String resolveAndroidId = DeviceInfoUtils.resolveAndroidId(appContext, tapAdConfig);
                if (!TextUtils.isEmpty(resolveAndroidId)) {
                    idsBuilder.setAndroidId(resolveAndroidId);
                }
                DeviceInfoCache deviceInfoCache = DeviceInfoCache.getInstance();
                String deviceId = deviceInfoCache.getDeviceId();
                if (!TextUtils.isEmpty(deviceId)) {
                    idsBuilder.setDeviceId(deviceId);
                    // The id and its lowercase MD5 hex digest are sent together, and only when the
                    // id is non-empty.
                    idsBuilder.setDeviceIdMd5(HashUtils.md5(deviceId).toLowerCase());
                }
                idsBuilder.setProvidedId(deviceInfoCache.uniqueIdSource.getId());
                deviceBuilder.setDeviceIds(idsBuilder.build());
                deviceObj = deviceBuilder.build();
            }
        } catch (Exception e) {
        }
        if (deviceObj != null) {
            globalConfigReqBuilder.setDevice(deviceObj);
        }

        // Extra identifiers are added only when the remote switch equals 1; it defaults to 0, and
        // it is read before this call's response is applied.
        if (RemoteConfig.get("device_info_collection_switch", Integer.class, 0).intValue() == 1) {
            String deviceIdentifiers = getDeviceIdentifiers(tapAdConfig);
            if (!TextUtils.isEmpty(deviceIdentifiers)) {
                globalConfigReqBuilder.setDeviceIdentifiers(deviceIdentifiers);
            }
        }

        TapAdReq.AdnDevice adnDevice = null;
        try {
            // Ad-network ids are collected only when the store holds a context; any failure leaves
            // them out without affecting the rest of the request.
            AdnDeviceStore adnDeviceStore = AdnDeviceStore.getInstance(AppContextHolder.getAppContext());
            if (adnDeviceStore.context != null) {
                try {
                    TapAdReq.AdnDevice.Builder adnBuilder = TapAdReq.AdnDevice.newBuilder();
                    String adnDeviceId = adnDeviceStore.getAdnDeviceId();
                    if (!TextUtils.isEmpty(adnDeviceId)) {
                        adnBuilder.setAdnDid(adnDeviceId);
                    }
                    String id = AppInstallStore.getInstance(adnDeviceStore.context).getAppInstallId();
                    if (!TextUtils.isEmpty(id)) {
                        adnBuilder.setInstallId(id);
                    }
                    adnDevice = adnBuilder.build();
                    TextUtils.isEmpty(adnDeviceId);
                } catch (Throwable th) {
                }
            }
            if (adnDevice != null) {
                globalConfigReqBuilder.setAdnDevice(adnDevice);
            }
        } catch (Throwable th) {
            th.getMessage();
        }

        try {
            // An ApiException is handled below. IOException and JSONException propagate to the
            // caller without touching failureCount.
            TapAdResp.GlobalConfigResponse globalConfigResponse = apiClient.postProtobuf(
                    "/sdk-config/global_config_v2", map, map2, globalConfigReqBuilder.build(), TapAdResp.GlobalConfigResponse.parser());

            if (globalConfigResponse != null) {
                // A server-issued ad-network id is persisted, so later requests send it back
                // through the block above.
                if (globalConfigResponse.hasAdnDevice()) {
                    try {
                        TapAdReq.AdnDevice responseAdnDevice = globalConfigResponse.getAdnDevice();
                        if (responseAdnDevice != null && !TextUtils.isEmpty(responseAdnDevice.getAdnDid())) {
                            AdnDeviceStore.getInstance(AppContextHolder.getAppContext()).setAdnDeviceId(responseAdnDevice.getAdnDid());
                        }
                    } catch (Throwable th3) {
                        th3.getMessage();
                    }
                }

                globalConfig = new GlobalConfig(globalConfigResponse);

                if (globalConfig != null) {
                    try {
                        Context appContext2 = AppContextHolder.getAppContext();

                        if (appContext2 != null) {
                            ConfigDomainFilter configDomainFilter = new ConfigDomainFilter(appContext2, DefaultDomain.host);
                            String domain = DefaultDomain.host;

                            // The first non-blank configured domain replaces the default one.
                            if (globalConfig.telemetryHosts != null && !globalConfig.telemetryHosts.isEmpty()) {
                                Iterator domainIterator = globalConfig.telemetryHosts.iterator();
                                while (domainIterator.hasNext()) {
                                    String candidate = (String) domainIterator.next();
                                    if (!ConfigDomainFilter.isBlank(candidate)) {
                                        domain = candidate.trim();
                                        break;
                                    }
                                }
                            }

                            List hosts = ConfigDomainFilter.sanitize(globalConfig.fallbackHosts);
                            int strategy = globalConfig.interval;
                            // A non-positive interval is sent as 1, so the filter always receives
                            // at least 1.
                            configDomainFilter.configure(strategy <= 0 ? 1 : strategy, domain, hosts);
                            // The same host choice, fallback list and interval are recomputed for
                            // the tracker's event sender, if one exists, so both use the same
                            // endpoints.
                            EventSender eventSender = AdTracker.getInstance().sender;
                            if (eventSender != null) {
                                String domain2 = DefaultDomain.host;
                                if (globalConfig.telemetryHosts != null && !globalConfig.telemetryHosts.isEmpty()) {
                                    Iterator domainIterator2 = globalConfig.telemetryHosts.iterator();

                                    while (domainIterator2.hasNext()) {
                                        String candidate2 = (String) domainIterator2.next();
                                        if (!ConfigDomainFilter.isBlank(candidate2)) {
                                            domain2 = candidate2.trim();
                                            break;
                                        }
                                    }
                                }

                                List hosts2 = ConfigDomainFilter.sanitize(globalConfig.fallbackHosts);
                                int strategy2 = globalConfig.interval;
                                eventSender.updateEndpoints(strategy2 <= 0 ? 1 : strategy2, domain2, hosts2);
                            }
                        }
                    } catch (Throwable th4) {
                    }
                }

                // Experiments are written to the cache only when the config carries a non-empty
                // entry list.
                if (globalConfig.experimentConfig != null) {
                    if (!globalConfig.experimentConfig.entries.isEmpty()) {
                        registerExperiments(globalConfig.experimentConfig.entries);
                    }
                }
                // Tracker state is updated only when applyResponse reports that the remote
                // settings took effect. Grouped events are sent only when ad settings exist and
                // are enabled.
                if (applyResponse(globalConfigResponse)) {
                    AdTracker tracker = AdTracker.getInstance();
                    AdSettings adSettings = SdkSettings.getInstance().adSettings;
                    long mediaId = tapAdConfig.mMediaId;
                    tracker.lastRequestTime = mediaId;
                    if (adSettings != null && adSettings.enabled) {
                        StrategyCache strategyCache = tracker.strategyCache;

                        strategyCache.settings = adSettings.enabled ? adSettings : AdSettings.DEFAULT;

                        tracker.groupAndSendEvents(adSettings, "", mediaId, tracker.resolveDeviceId());
                    }
                }

                // With the default "[]" the whitelist is empty and the host list is left
                // unchanged. A value that is not a JSON array makes the constructor throw
                // JSONException out of fetch after globalConfig was already replaced, and before
                // failureCount is reset.
                String hostWhitelist = RemoteConfig.get("net_host_whitelist", String.class, "[]");
                JSONArray whitelist = new JSONArray(hostWhitelist);

                if (whitelist.length() > 0) {
                    ArrayList allowedHosts = new ArrayList();

                    try {
                        for (int index = 0; index < whitelist.length(); index++) {
                            if (!TextUtils.isEmpty(whitelist.getString(index))) {
                                allowedHosts.add(whitelist.getString(index));
                            }
                        }

                        List list = UserAgentHelper.kw;
                        // The list is cleared only after the whole array has been read, so an
                        // exception while reading it leaves the previous hosts intact.
                        list.clear();
                        list.addAll(allowedHosts);
                    } catch (Exception exception2) {
                    }
                }
            }
            // This is also reached when the response was null, which returns the earlier cached
            // config.
            failureCount.set(0);
            return globalConfig;
        } catch (ApiException exp) {
            int statusCode = exp.statusCode;
            // Repeated server errors stop any further fetching.
            if (statusCode >= 500 && statusCode < 600) {
                if (failureCount.addAndGet(1) >= 3) {
                    disabled = true;
                }
            }
            throw exp;
        }
    }
}
