/*
 * Builds an ad bid request from the SDK config, device, account, network and location data, sends
 * it over HttpClient, and turns the reply into AdInfo objects for callers. The main path is
 * requestAds, then createRequestContext, then fetchBidResponseInternal, then dispatchBidResponse,
 * and finally AdInfo creation and binding. A request context is taken once at the start so that
 * both strategy dispatches for one request id use the same settings, params, media id and adn
 * device id. Telemetry events are sent at each stage through AdTracker, and any failure to build
 * one is swallowed. Separately, splash track ids for a media and space pair are kept in
 * CacheManager at level 2 as one bracketed, comma-separated string.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.TapAdReq;
import com.tapsdk.tapad.model.entities.TapAdResp;
import com.tapsdk.tapad.model.entities.TapAdReq.AdModel;
import com.tapsdk.tapad.model.entities.TapAdReq.AdnDevice;
import com.tapsdk.tapad.model.entities.TapAdReq.AppObject;
import com.tapsdk.tapad.model.entities.TapAdReq.BidRequest;
import com.tapsdk.tapad.model.entities.TapAdReq.ConnectType;
import com.tapsdk.tapad.model.entities.TapAdReq.DeviceIds;
import com.tapsdk.tapad.model.entities.TapAdReq.DeviceObject;
import com.tapsdk.tapad.model.entities.TapAdReq.DeviceType;
import com.tapsdk.tapad.model.entities.TapAdReq.GeoObject;
import com.tapsdk.tapad.model.entities.TapAdReq.ImpressionObject;
import com.tapsdk.tapad.model.entities.TapAdReq.MediaObject;
import com.tapsdk.tapad.model.entities.TapAdReq.NetworkObject;
import com.tapsdk.tapad.model.entities.TapAdReq.SdkObject;
import com.tapsdk.tapad.model.entities.TapAdReq.TapIds;
import com.tapsdk.tapad.model.entities.TapAdResp.AdObject;
import com.tapsdk.tapad.model.entities.TapAdResp.BidResponse;
import com.tapsdk.tapad.model.entities.TrackBackData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds bid requests, turns bid responses into {@link AdInfo} lists and caches splash track ids.
 */
public final class AdLoader {
    /**
     * Guards one-time location setup. The first fetch that has a custom controller sets it, and
     * later fetches in the same process never reconfigure the location source.
     */
    public static volatile boolean locationInitialized = false;

    /**
     * Shared CacheManager singleton. Every read, write and remove in this class uses level 2.
     */
    public final CacheManager cache;
    public final SyncLock syncLock;
    public final ArrayList pendingTrackIds;

    public AdLoader() {
        this.cache = CacheManager.getInstance();
        this.syncLock = new SyncLock();
        this.pendingTrackIds = new ArrayList();
    }

    /**
     * Captures the strategy settings, SDK params, media id and adn device id once, so later
     * dispatches for the same request see the same values. A failing adn device lookup leaves the
     * id as "", and a null config gives media id 0.
     */
    public static AdLoader.AdRequestContext createRequestContext(AdRequest adRequest, TapAdConfig config) {
        AdSettings settings = AdTracker.getInstance().strategyCache.settings;
        String adnDeviceId = "";
        try {
            adnDeviceId = AdnDeviceStore.getInstance(AppContextHolder.appContext).getAdnDeviceId();
        } catch (Throwable e) {
        }
        long mediaId = config == null ? 0L : config.mMediaId;
        Map<String, String> params = SdkSettings.getInstance().getAllParams();
        AdLoader.AdRequestContext context = new AdLoader.AdRequestContext(settings, params, mediaId, adnDeviceId);
        if (adRequest != null && config != null) {
            // First dispatch for this request id, sent with no track ids yet. dispatchBidResponse
            // dispatches again once the response's track ids are known. It is skipped when either
            // the request or the config is null.
            AdTracker.getInstance().dispatchWithStrategy(adRequest.requestId, context.unmodifiableParams, Collections.<String>emptyList(), context.mediaId, settings, context.adnDeviceId);
        }
        return context;
    }

    /**
     * Builds and sends one bid request and returns the raw response. The config is dereferenced
     * without a check from the app object onward, so it must be non-null. Telemetry is sent before
     * the call and after success or failure. Errors always leave as AdRequestException or
     * ApiException.
     */
    public static TapAdResp.BidResponse fetchBidResponseInternal(AdRequest adRequest, TapAdConfig config, AdRequestContext requestContext) {
        try {
            List<String> userAgentPatterns = UserAgentHelper.kw;
        } catch (Throwable e) {
        }
        if (config != null && config.mCustomController != null) {
            // If the controller allows location, the location cache is asked to refresh. Otherwise
            // the controller's own location is stored with time 0, and that location is used later
            // whenever the SDK has none.
            if (!locationInitialized) {
                locationInitialized = true;
                if (config.mCustomController.isCanUseLocation()) {
                    LocationCache.Holder.INSTANCE.requestUpdate();
                } else {
                    LocationCache locationCache = LocationCache.Holder.INSTANCE;
                    locationCache.customLocation = config.mCustomController.getTapAdLocation();
                    locationCache.locationTime = 0L;
                }
            }
            // The installed-app filter is refreshed on every request with a custom controller,
            // using the controller's allow-list flag.
            boolean enableAppAllowList = config.mCustomController.alist();
            ArrayList appListItems = AppListFilter.items;
            AppListFilter.AppListFilterHolder.INSTANCE.refresh(enableAppAllowList, null);
        }
        try {
            ConfigFetcher configFetcher = ConfigFetcher.SdkInitializerHolder.instance;
            // Synchronizing on the fetcher singleton keeps concurrent requests from running fetch
            // at the same time. Any failure is swallowed so that a config error does not stop the
            // bid.
            synchronized (configFetcher) {
                configFetcher.fetch(config, false);
            }
        } catch (Throwable e) {
        }
        TapAdReq.AppObject.Builder requestAppBuilder = TapAdReq.AppObject.newBuilder()
                .setAppName(DeviceInfo.getAppName(AppContextHolder.appContext))
                .setAppVersion(DeviceInfo.getAppVersion(AppContextHolder.appContext))
                .setSignature(Logger.getSignature(AppContextHolder.appContext));
        // Channel fields are sent only when set. Empty or null channels are left out of the
        // request.
        if (!TextUtils.isEmpty(config.gameChannel)) {
            requestAppBuilder.setGameChannel(config.gameChannel);
        }
        if (!TextUtils.isEmpty(config.aggregationChannel)) {
            requestAppBuilder.setAggregationChannel(config.aggregationChannel);
        }
        TapAdReq.AppObject requestApp = requestAppBuilder.build();
        TapAdReq.SdkObject requestSdk = TapAdReq.SdkObject.newBuilder()
                .setVersion("5.1.2.3")
                .setPlatform(TapAdReq.Platform.PLATFORM_ANDROID)
                .build();
        TapAdReq.MediaObject mediaObject = TapAdReq.MediaObject.newBuilder()
                .setMediaId(config.mMediaId)
                .setApp(requestApp)
                .setSdk(requestSdk)
                .build();
        // The provider may return no id. The tap device id is set only when one exists.
        String deviceId = AdnIdProvider.get(AppContextHolder.appContext).getId();
        TapAdReq.TapIds.Builder tapIdsBuilder = TapAdReq.TapIds.newBuilder();
        if (deviceId != null) {
            tapIdsBuilder.setDeviceId(deviceId);
        }
        // The open id is read first from the account JSON. A parse error or a missing "openid" key
        // leaves it empty.
        String openId = "";
        try {
            JSONObject accountJsonObject = new JSONObject(AccountStore.getAccountJson());
            if (accountJsonObject.has("openid")) {
                openId = accountJsonObject.getString("openid");
            }
        } catch (JSONException e) {
        }
        // Fallback to the shared-preferences account JSON. A missing entry parses "" and fails,
        // which is caught, and optString yields "" when the key is absent, so openId stays empty
        // in both cases.
        if (openId == null || openId.length() == 0) {
            try {
                String fallbackAccountRaw = AppContextHolder.appContext.getSharedPreferences("taptap_sharepreference", Context.MODE_PRIVATE).getString("taptap_account", "");
                JSONObject fallbackAccountObject = new JSONObject(fallbackAccountRaw);
                openId = fallbackAccountObject.optString("openid");
            } catch (Throwable e) {
            }
        }
        if (!TextUtils.isEmpty(openId)) {
            tapIdsBuilder.setOpenId(openId);
        }
        String tapClientId = config.mTapClientId;
        if (!TextUtils.isEmpty(tapClientId)) {
            tapIdsBuilder.setClientId(tapClientId);
        }
        TapAdReq.DeviceIds.Builder requestDeviceIdsBuilder = TapAdReq.DeviceIds.newBuilder()
                .setTapIds(tapIdsBuilder);
        // screen size is always reported in landscape order: longer side first
        DisplayMetrics displayMetrics = AppContextHolder.appContext.getResources().getDisplayMetrics();
        int widthPixels = displayMetrics.widthPixels;
        int heightPixels = displayMetrics.heightPixels;
        // Example: a portrait screen of 1080x2400 is reported as width 2400 and height 1080.
        if (heightPixels > widthPixels) {
            int swap = widthPixels;
            widthPixels = heightPixels;
            heightPixels = swap;
        }
        int[] screenSize = {widthPixels, heightPixels};

        // The IMEI may only be sent when the parsed privacy flags allow phone state. A missing or
        // unparsable flag string leaves this false.
        boolean allowPhoneStateForPreloadedId = false;
        try {
            String privacyFlags = SdkSettings.getInstance().getParam(ConfigKeys.PRIVACY_FLAGS);
            PrivacyFlags parsedFlags = PrivacyFlags.parse(privacyFlags);
            allowPhoneStateForPreloadedId = parsedFlags.phoneStateAllowed;
        } catch (Throwable e) {
        }
        // The controller-supplied IMEI is the default. It is replaced by the IMEI read from the
        // device when the controller allows phone-state access. The raw value and its lowercase
        // MD5 are sent together.
        if (allowPhoneStateForPreloadedId && config.mCustomController != null) {
            String imei = config.mCustomController.getDevImei();
            if (config.mCustomController.isCanUsePhoneState()) {
                imei = DeviceInfo.getImei(AppContextHolder.appContext);
            }
            if (!TextUtils.isEmpty(imei)) {
                requestDeviceIdsBuilder.setImei(imei);
                requestDeviceIdsBuilder.setImeiMd5(HashUtils.md5(imei).toLowerCase());
            }
        }
        // Like the IMEI, the Android id is sent as both the raw value and its lowercase MD5, and
        // only when it is non-empty.
        String androidId = DeviceInfoUtils.resolveAndroidId(AppContextHolder.appContext, config);
        if (!TextUtils.isEmpty(androidId)) {
            requestDeviceIdsBuilder.setAndroidId(androidId);
            requestDeviceIdsBuilder.setAndroidIdMd5(HashUtils.md5(androidId).toLowerCase());
        }
        DeviceInfoCache deviceInfoCache = DeviceInfoCache.DeviceInfoCacheHolder.instance;
        String oaid = deviceInfoCache.getCachedId();
        if (!TextUtils.isEmpty(oaid)) {
            requestDeviceIdsBuilder.setOaid(oaid);
            requestDeviceIdsBuilder.setOaidMd5(HashUtils.md5(oaid).toLowerCase());
        }
        // The unique id is always set, whether or not any of the other device ids are available.
        requestDeviceIdsBuilder.setUniqueId(deviceInfoCache.uniqueIdSource.getId());

        // The network type string is parsed to a code. A non-numeric value leaves 0, which maps to
        // unknown. For example, "2" becomes wifi and "9" becomes unknown.
        int connectionTypeCode = 0;
        try {
            connectionTypeCode = Integer.parseInt(NetworkTypeUtils.getNetworkType(AppContextHolder.appContext));
        } catch (Exception e) {
        }
        ConnectType connectType;
        switch (connectionTypeCode) {
            case 1:
                connectType = ConnectType.ConnectType_ethernet;
                break;
            case 2:
                connectType = ConnectType.ConnectType_wifi;
                break;
            case 3:
                connectType = ConnectType.ConnectType_mobile;
                break;
            case 4:
                connectType = ConnectType.ConnectType_2G;
                break;
            case 5:
                connectType = ConnectType.ConnectType_3G;
                break;
            case 6:
                connectType = ConnectType.ConnectType_4G;
                break;
            case 7:
                connectType = ConnectType.ConnectType_5G;
                break;
            default:
                connectType = ConnectType.ConnectType_unknown;
                break;
        }
        TapAdReq.NetworkObject networkObj = TapAdReq.NetworkObject.newBuilder()
                .setConnectType(connectType)
                .build();
        TapAdReq.DeviceObject.Builder deviceObjectBuilder = TapAdReq.DeviceObject.newBuilder();
        // Fields set through androidOsBuilder are read back through deviceObjectBuilder.build(),
        // so this code relies on setOs returning the same builder.
        TapAdReq.DeviceObject.Builder androidOsBuilder = deviceObjectBuilder.setOs(TapAdReq.Platform.PLATFORM_ANDROID);
        // Null Build values are replaced, the OS version with "unknown" and the other fields with
        // "", so every setter gets a string.
        String osVersion = Build.VERSION.RELEASE;
        if (osVersion == null) {
            osVersion = "unknown";
        }
        androidOsBuilder.setOsVersion(osVersion)
                .setBrand(DeviceInfo.getBrand())
                .setModel(DeviceInfo.getModel());

        String buildFingerprint = Build.FINGERPRINT;
        if (buildFingerprint == null) {
            buildFingerprint = "";
        }
        androidOsBuilder.setFingerprint(buildFingerprint);
        String productName = Build.PRODUCT;
        if (productName == null) {
            productName = "";
        }
        androidOsBuilder.setProduct(productName);
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer == null) {
            manufacturer = "";
        }
        androidOsBuilder.setManufacturer(manufacturer);
        String deviceName = Build.DEVICE;
        if (deviceName == null) {
            deviceName = "";
        }
        androidOsBuilder.setDevice(deviceName);
        String hardware = Build.HARDWARE;
        if (hardware == null) {
            hardware = "";
        }
        // A config value of exactly "0" turns intelligent advertising off. Any other value,
        // including null, keeps the default model.
        androidOsBuilder
                .setHardware(hardware)
                .setScreenWidth(screenSize[0])
                .setScreenHeight(screenSize[1])
                .setNetwork(networkObj)
                .setDeviceIds(requestDeviceIdsBuilder.build())
                .setAdModel(!"0".equals(ConfigUtils.getConfigValue(config.data)) ? AdModel.ADmodel_default : AdModel.ADModel_intelligence_advertisement_Off)
                .setDeviceType(DeviceInfoUtils.isTablet(AppContextHolder.appContext) ? DeviceType.DeviceType_pad : DeviceType.DeviceType_mobile);
        // The SDK-obtained location wins over the controller's custom one. A geo object with only
        // latitude and longitude is added when either exists, and no geo is sent when both are
        // null.
        LocationCache locationCache = LocationCache.Holder.INSTANCE;
        TapAdLocation currentLocation = locationCache.sdkLocation;
        Pair<TapAdLocation, Long> locationPair = Pair.create(
                currentLocation == null ? locationCache.customLocation : currentLocation,
                locationCache.locationTime);
        if (locationPair != null && locationPair.first != null) {
            deviceObjectBuilder.setGeo(TapAdReq.GeoObject.newBuilder()
                    .setLatitude(locationPair.first.latitude)
                    .setLongitude(locationPair.first.longitude)
                    .build());
        }
        // Installed apps are sent only when the controller enables the list and the filter holds
        // at least one entry.
        if (config.mCustomController != null && config.mCustomController.alist()) {
            ArrayList appListItems = AppListFilter.items;
            AppListFilter appListFilter = AppListFilter.AppListFilterHolder.INSTANCE;
            String[] applist;
            if (appListFilter.appList == null || appListFilter.appList.isEmpty()) {
                applist = new String[]{};
            } else {
                applist = new String[appListFilter.appList.size()];
                appListFilter.appList.toArray(applist);
            }
            if (applist.length > 0) {
                deviceObjectBuilder.addAllInstalledApps(Arrays.asList(applist));
            }
        }
        List<String> userAgentPatterns = UserAgentHelper.kw;
        UserAgentHelper userAgentHelper = UserAgentHelper.Holder.INSTANCE;
        String userAgent = AppConfig.apiBaseUrl;
        // The user agent is built from the API base URL. When the result is empty, no user agent
        // is set on the device.
        String builtUserAgent = userAgentHelper.buildUserAgent(userAgent);
        if (TextUtils.isEmpty(builtUserAgent)) {
            if (TextUtils.isEmpty(userAgent) || !UserAgentHelper.matchesMonitorUrl(userAgent)) {
                builtUserAgent = "";
            } else {
                builtUserAgent = "";
            }
        }
        if (!TextUtils.isEmpty(builtUserAgent)) {
            deviceObjectBuilder.setUserAgent(builtUserAgent);
        }

        TapAdReq.DeviceObject deviceObj = deviceObjectBuilder.build();
        // The impression carries the space id. The query is added only when non-empty, and the
        // mina id only when positive.
        TapAdReq.ImpressionObject.Builder imp = TapAdReq.ImpressionObject.newBuilder()
                .setSpaceId(adRequest.spaceId);
        if (!TextUtils.isEmpty(adRequest.query)) {
            imp.setQuery(adRequest.query);
        }
        if (adRequest.minaId > 0L) {
            imp.setMinaId(adRequest.minaId);
        }

        // Example ext, outside a sandbox with WeChat installed and no media settings:
        // {"runtime_environment":0,"installed_wx":1}. A JSON error leaves bidExt empty, and then
        // no ext is attached.
        String bidExt = "";
        try {
            JSONObject bidExtJson = new JSONObject();
            boolean sandboxRuntime = System.getProperties().get("flag_running_in_sandbox") != null;
            if (sandboxRuntime) {
                bidExtJson.put("runtime_environment", 1);
            } else {
                bidExtJson.put("runtime_environment", 0);
            }
            boolean wxInstalled = WeChatUtil.isWeChatInstalled(AppContextHolder.appContext);
            if (wxInstalled) {
                bidExtJson.put("installed_wx", 1);
            } else {
                bidExtJson.put("installed_wx", 0);
            }
            if (!config.getMediaGlobalSettingsMap().isEmpty()) {
                Map<String, String> mediaGlobalSettings = config.getMediaGlobalSettingsMap();
                bidExtJson.put("media_global_settings", new JSONObject(mediaGlobalSettings));
            }
            bidExt = bidExtJson.toString();
        } catch (JSONException e) {
        }

        // The mina id is always set at request level, even when it is 0. The impression copy is
        // set only when it is positive.
        TapAdReq.BidRequest.Builder bidRequestBuilder = TapAdReq.BidRequest.newBuilder()
                .setApiVersion("2")
                .setMedia(mediaObject)
                .setRequestId(adRequest.requestId)
                .setDevice(deviceObj)
                .setMinaId(adRequest.minaId)
                .addImpressions(imp);
        if (bidExt.length() > 0) {
            bidRequestBuilder.setExt(bidExt);
        }

        // The adn device block is attached only when the store has a context and building
        // succeeds. The adn did and the install id are each optional within it, and any error just
        // drops the block.
        try {
            AdnDeviceStore adnDeviceStore = AdnDeviceStore.getInstance(AppContextHolder.appContext);
            TapAdReq.AdnDevice adnDevice = null;
            if (adnDeviceStore.context != null) {
                try {
                    TapAdReq.AdnDevice.Builder adnDeviceBuilder = TapAdReq.AdnDevice.newBuilder();
                    String adnDeviceId = adnDeviceStore.getAdnDeviceId();
                    if (!TextUtils.isEmpty(adnDeviceId)) {
                        adnDeviceBuilder.setAdnDid(adnDeviceId);
                    }
                    String appInstallId = AppInstallStore.getInstance(adnDeviceStore.context).getAppInstallId();
                    if (!TextUtils.isEmpty(appInstallId)) {
                        adnDeviceBuilder.setInstallId(appInstallId);
                    }
                    adnDevice = adnDeviceBuilder.build();
                    TextUtils.isEmpty(adnDeviceId);
                } catch (Throwable adnDeviceBuildError) {
                    adnDevice = null;
                }
            }
            if (adnDevice != null) {
                bidRequestBuilder.setAdnDevice(adnDevice);
            }
        } catch (Throwable e) {
            e.getMessage();
        }

        TapAdReq.BidRequest bidRequest = bidRequestBuilder.build();
        HttpClient api = ApiClientProvider.ApiClientHolder.instance.create("");
        HashMap headers = new HashMap();
        HashMap queryParams = new HashMap();
        String requestSdkRequestId = adRequest.requestId;
        try {
            // Request-start event. An exception while building or sending it is ignored so that
            // the bid still goes out.
            HashMap<String, Object> requestEventPayload = new EventBuilder()
                    .put("request_id", requestSdkRequestId)
                    .put("endpoint", "")
                    .put("method", "POST")
                    .build();
            AdTracker.getInstance().trackEvent("", requestEventPayload);
        } catch (Exception e) {
        }
        // Latency covers only the requestBid call, measured in wall-clock milliseconds.
        long requestLatencyStart = System.currentTimeMillis();
        try {
            TapAdResp.BidResponse bidResponse = api.requestBid(headers, queryParams, bidRequest);
            long requestLatencyMs = System.currentTimeMillis() - requestLatencyStart;
            // The server may assign an adn did. It is saved to the store so that later request
            // contexts and adn device blocks read the new id.
            if (bidResponse != null && bidResponse.hasAdnDevice()) {
                try {
                    TapAdReq.AdnDevice adnDevice = bidResponse.getAdnDevice();
                    if (adnDevice != null && !TextUtils.isEmpty(adnDevice.getAdnDid())) {
                        AdnDeviceStore store = AdnDeviceStore.getInstance(AppContextHolder.appContext);
                        store.setAdnDeviceId(adnDevice.getAdnDid());
                    }
                } catch (Throwable e) {
                    e.getMessage();
                }
            }
            // Dispatch and the success event both happen before the status check, so a response
            // with status 0 still updates the strategy and counts as a network success.
            dispatchBidResponse(bidResponse, adRequest, config, false, requestContext);
            reportRequestSuccess(requestLatencyMs, adRequest.requestId);
            // A null response, or one with status 1 or higher, is returned unchanged. A status
            // below 1 becomes an AdRequestException that carries the response's reqUuid and
            // request id.
            if (bidResponse == null || bidResponse.getStatusCode() >= 1) {
                return bidResponse;
            }
            ErrorCode normalizedErrorCode = ErrorCode.UNKNOWN_ERROR;
            String resolvedMessage = bidResponse.getReqUuid();
            String currentRequestId = bidResponse.getRequestId();
            throw new AdRequestException(resolvedMessage, currentRequestId);
        } catch (Exception throwable) {
            // On failure, latency is measured again up to the catch. It is reported as
            // network_latency unless the NO_FILL case skips the event.
            long networkLatencyMs = System.currentTimeMillis() - requestLatencyStart;
            boolean alreadyNormalizedError = throwable instanceof AdRequestException;
            // failures with code 103002 are not reported as network exceptions
            boolean skipFailureEvent = false;
            if (alreadyNormalizedError) {
                int errorCode = ((AdRequestException) throwable).errorCode;
                ErrorCode normalizedErrorCode = ErrorCode.UNKNOWN_ERROR;
                skipFailureEvent = errorCode == ErrorCode.NO_FILL.code;
            }
            if (!skipFailureEvent) {
                String failedRequestId = adRequest.requestId;
                String exceptionMessage = throwable.getMessage();
                try {
                    HashMap<String, Object> networkFailurePayload = new EventBuilder()
                            .put("request_id", failedRequestId)
                            .put("error_code", -1)
                            .put("error_type", "network_exception")
                            .put("error_message", exceptionMessage)
                            .put("network_latency", networkLatencyMs)
                            .build();
                    AdTracker.getInstance().trackEvent("", networkFailurePayload);
                } catch (Exception e) {
                }
            }
            // AdRequestException and ApiException are rethrown as they are. Anything else is
            // wrapped as a NETWORK_ERROR AdRequestException that carries the SDK request id.
            if (alreadyNormalizedError) {
                throw (AdRequestException) throwable;
            } else if (throwable instanceof ApiException) {
                throw (ApiException) throwable;
            } else {
                ErrorCode normalizedErrorCode = ErrorCode.UNKNOWN_ERROR;
                String resolvedMessage = throwable.getMessage();
                String currentRequestId = adRequest.requestId;
                throw new AdRequestException(ErrorCode.NETWORK_ERROR.code, resolvedMessage, currentRequestId);
            }
        }
    }

    /**
     * Merges the response's dynamic params into the request's strategy and returns the snapshot
     * found for the request id. Any null input returns ConfigSnapshot.DEFAULT without dispatching.
     * requestContext itself must be non-null.
     */
    public static ConfigSnapshot dispatchBidResponse(TapAdResp.BidResponse bidResponse, AdRequest adRequest, TapAdConfig config, boolean forceRefresh, AdRequestContext requestContext) {
        if (bidResponse == null || adRequest == null || config == null) {
            return ConfigSnapshot.DEFAULT;
        }
        String responseRequestId = bidResponse.getRequestId();
        boolean requestMatches = forceRefresh || adRequest.requestId.equals(responseRequestId);
        boolean bidSkipped = !forceRefresh && TextUtils.isEmpty(responseRequestId);
        // Track ids are collected from every non-null ad with a non-empty track id, in response
        // order.
        ArrayList<String> requestParamTrackIds = new ArrayList<>();
        Iterator requestParamAdIterator = bidResponse.getAdsList().iterator();
        while (requestParamAdIterator.hasNext()) {
            TapAdResp.AdObject adObject = (TapAdResp.AdObject) requestParamAdIterator.next();
            if (adObject != null && !TextUtils.isEmpty(adObject.getTrackId())) {
                requestParamTrackIds.add(adObject.getTrackId());
            }
        }
        String sdkRequestId = adRequest.requestId;
        Map<String, String> requestParamOverrides = null;
        // Overrides are used only on a normal (non-forced) dispatch whose response request id
        // equals the SDK request id and which carries dynamic params.
        if (!forceRefresh && requestMatches && bidResponse.hasSdkDynamicParams()) {
            requestParamOverrides = bidResponse.getSdkDynamicParams().getParamsMap();
        }
        // Context params go in first, so overrides win on duplicate keys. For example, context
        // {a:1, b:2} with overrides {b:3} gives {a:1, b:3}.
        Map<String, String> dispatchParams = new LinkedHashMap<>();
        if (requestContext.params != null) {
            dispatchParams.putAll(requestContext.params);
        }
        if (requestParamOverrides != null) {
            dispatchParams.putAll(requestParamOverrides);
        }
        AdTracker adTracker = AdTracker.getInstance();
        long requestMediaId = requestContext.mediaId;
        String adnDeviceId = requestContext.adnDeviceId;
        boolean strategyDispatched = adTracker.dispatchWithStrategy(sdkRequestId, dispatchParams, requestParamTrackIds, requestMediaId, requestContext.settings, adnDeviceId);
        // If the merged dispatch is not accepted, the request is dispatched again with the
        // unchanged context params, so the track ids are still sent.
        if (!strategyDispatched) {
            adTracker.dispatchWithStrategy(sdkRequestId, requestContext.unmodifiableParams, requestParamTrackIds, requestContext.mediaId, requestContext.settings, requestContext.adnDeviceId);
        }
        return adTracker.lookupStrategy(sdkRequestId);
    }

    /**
     * Reports the request's optional fields with status 1. Null strings and non-positive numbers
     * are left out, and any exception, including a null request, is swallowed.
     */
    public static void reportRequestParams(AdRequest request, AdType adType) {
        try {
            HashMap<String, Object> params = new HashMap<>();
            if (request.extra1 != null) {
                params.put("extra1", request.extra1);
            }
            if (request.userId != null) {
                params.put("userId", request.userId);
            }
            if (request.rewardName != null) {
                params.put("rewardName", request.rewardName);
            }
            if (request.rewardAmount > 0) {
                params.put("rewardAmount", request.rewardAmount);
            }
            if (request.query != null) {
                params.put("query", request.query);
            }
            if (request.minaId > 0L) {
                params.put("mina_id", request.minaId);
            }
            AdTracker.getInstance().reportAdRequest(request.requestId, request.spaceId, adType, 1, params);
        } catch (Exception e) {
        }
    }

    /**
     * Checks that every planned ad is still valid, posts their track ids to the pre-load endpoint,
     * and wraps the ads whose track id is in the preload set as AdInfo. Each failure clears both
     * splash cache entries or leaves nothing, then throws.
     */
    public ArrayList preloadAds(List plannedAds, AdRequest adRequest, TapAdConfig config, TapAdResp.BidResponse response) {
        ArrayList trackIdsRequiringConfig = new ArrayList();
        for (int i = 0; i < plannedAds.size(); i++) {
            TapAdResp.AdObject ad = (TapAdResp.AdObject) plannedAds.get(i);
            // The expiry check is in seconds. With expireTime 1000, the ad is rejected at 1001 and
            // kept at exactly 1000.
            long currentTimeInSeconds = System.currentTimeMillis() / 1000L;
            long planExpiresAtSeconds = ad.getExpireTime();
            if (currentTimeInSeconds - planExpiresAtSeconds > 0L) {
                removeCachedValue(buildSplashMaterialKey(config.mMediaId, adRequest.spaceId));
                removeCachedValue(buildSplashMapKey(config.mMediaId, adRequest.spaceId));
                throw new RuntimeException("");
            }
            trackIdsRequiringConfig.add(ad.getTrackId());
        }
        syncLock.getClass();
        HttpClient api = ApiClientProvider.ApiClientHolder.instance.create("");
        HashMap headers = new HashMap();
        HashMap q = new HashMap();
        // Pre-load payload: the device id, the media id and a JSON array of the planned track ids
        // in plan order. A JSON error leaves a partial payload and is not rethrown.
        JSONObject preloadPayload = new JSONObject();
        try {
            preloadPayload.put("device_id", AdnIdProvider.get(AppContextHolder.appContext).getId());
            preloadPayload.put("media_id", config.mMediaId);
            JSONArray trackIdArray = new JSONArray();
            for (int i = 0; i < trackIdsRequiringConfig.size(); i++) {
                trackIdArray.put((String) trackIdsRequiringConfig.get(i));
            }
            preloadPayload.put("track_id", trackIdArray);
        } catch (JSONException e) {
            e.getMessage();
        }
        PreLoadRequest request = new PreLoadRequest();
        ((GenericHolder) api.postJson(request, "/ad-config/pre_load", headers, q, preloadPayload)).getClass();
        HashSet preloadUrlSet = new HashSet();
        // An empty preload set clears both splash cache entries for this media and space pair,
        // then fails the call.
        if (preloadUrlSet.size() == 0) {
            removeCachedValue(buildSplashMaterialKey(config.mMediaId, adRequest.spaceId));
            removeCachedValue(buildSplashMapKey(config.mMediaId, adRequest.spaceId));
            throw new RuntimeException("");
        }
        // Only planned ads whose track id is in the preload set become AdInfo. Each one gets
        // back-tracking data from the original bid response.
        ArrayList ads = new ArrayList();
        for (int i = 0; i < plannedAds.size(); i++) {
            TapAdResp.AdObject ad = (TapAdResp.AdObject) plannedAds.get(i);
            String key = ad.getTrackId();
            if (preloadUrlSet.contains(key)) {
                TrackBackData trackBackData = new TrackBackData(adRequest.spaceId, response.getRequestId(), response.getReqUuid());
                AdInfo adInfo = new AdInfo(ad, trackBackData);
                ads.add(adInfo);
            }
        }
        if (ads.size() == 0) {
            throw new RuntimeException("");
        }
        return ads;
    }

    /**
     * Returns a new insertion-ordered copy. A null map gives an empty copy, and later changes to
     * the source do not reach the copy.
     */
    public static LinkedHashMap<String, String> copyMap(Map<String, String> map) {
        LinkedHashMap<String, String> copy = new LinkedHashMap<>();
        if (map != null) {
            copy.putAll(map);
        }
        return copy;
    }

    /**
     * Replaces the splash track-id entry with a string like "[t1, t2]". Null ids are skipped, and
     * an empty list stores "".
     */
    public void cacheTrackIds(ArrayList trackIds, AdRequest adRequest, TapAdConfig config) {
        String cacheKey = buildSplashMapKey(config.mMediaId, adRequest.spaceId);
        String payload = "";
        float byteLimit = 131072.0F;
        removeCachedValue(buildSplashMapKey(config.mMediaId, adRequest.spaceId));
        if (!trackIds.isEmpty()) {
            int length = 0;
            StringBuilder builder = new StringBuilder("[");
            Iterator i = trackIds.iterator();
            while (i.hasNext()) {
                String trackId = (String) i.next();
                if (trackId != null) {
                    int separatorLength = 0;
                    if (builder.length() > 1) {
                        separatorLength = 2;
                    }
                    // The limit counts characters, not bytes, and includes the closing bracket.
                    // For "t1" then "t2": first 0+1+2=3, and 4 fits; then 2+3+2=7, and 8 fits,
                    // which gives "[t1, t2]". The first id that would exceed the limit ends the
                    // list.
                    length = separatorLength + builder.length() + trackId.length();
                    if ((float) (length + 1) > byteLimit) {
                        break;
                    }
                    if (separatorLength > 0) {
                        builder.append(", ");
                    }
                    builder.append(trackId);
                }
            }
            payload = builder.append(']').toString();
        }
        cache.put(cacheKey, payload, 2);
    }

    /**
     * Reverses cacheTrackIds. The brackets are stripped, the text is split on ", " and duplicates
     * are dropped, so "[t1, t2, t1]" yields t1 and t2 in HashSet order, not stored order.
     */
    public String[] loadCachedTrackIds(AdRequest adRequest, TapAdConfig config) {
        String key = buildSplashMapKey(config.mMediaId, adRequest.spaceId);
        String cached = (String) cache.get(key, String.class, 2);
        String cachedValue = cached == null ? "" : cached;
        float f = 131072.0F;
        // "", "[]", a missing entry and any string longer than the limit all give an empty array.
        if (cachedValue.length() > 2 && (float) cachedValue.length() <= f) {
            cachedValue = cachedValue.substring(1, cachedValue.length() - 1);
            String[] split = cachedValue.split(", ");
            HashSet unique = new HashSet(Arrays.asList(split));
            String[] cachedTrackIds = new String[unique.size()];
            new ArrayList(unique).toArray(cachedTrackIds);
            return cachedTrackIds;
        }
        return new String[0];
    }

    /**
     * Removes the key at cache level 2, the same level used by cacheTrackIds and
     * loadCachedTrackIds.
     */
    public void removeCachedValue(String key) {
        cache.remove(key, 2);
    }

    /**
     * Full ad request. It takes the context snapshot, reports the params and a start event,
     * fetches and dispatches, wraps each ad as AdInfo, binds them to the request's strategy, and
     * reports the ad count with the elapsed time.
     */
    public static ArrayList requestAds(AdRequest adRequest, TapAdConfig config, AdType adType, AdLoadTrace callback) {
        AdLoader.AdRequestContext requestContext =
                createRequestContext(adRequest, config);
        reportRequestParams(adRequest, adType);
        String requestId = adRequest.requestId;
        try {
            HashMap<String, Object> params = new EventBuilder().put("request_id", requestId).build();
            AdTracker.getInstance().trackEvent("", params);
        } catch (Exception e) {
        }
        long requestLatencyStart = System.currentTimeMillis();
        try {
            TapAdResp.BidResponse bidResponse = fetchBidResponseInternal(adRequest, config, requestContext);
            ArrayList ads = new ArrayList();
            Iterator iterator = bidResponse.getAdsList().iterator();
            while (iterator.hasNext()) {
                TapAdResp.AdObject adObject = (TapAdResp.AdObject) iterator.next();
                String rid = bidResponse.getRequestId();
                String rmsg = bidResponse.getReqUuid();
                long spaceId = adRequest.spaceId;
                TrackBackData trackBackData = new TrackBackData(spaceId, rid, rmsg);
                AdInfo adInfo = new AdInfo(adObject, trackBackData);
                ads.add(adInfo);
                // Both sides are weak references, so this registry entry keeps neither the AdInfo
                // nor the ad object alive.
                AdCacheRegistry.adObjectRegistry.put(
                        new WeakReference(adInfo),
                        new WeakReference(adObject));
            }
            ConfigSnapshot strategy = AdTracker.getInstance().lookupStrategy(adRequest.requestId);
            // A missing strategy falls back to ConfigSnapshot.DEFAULT, so every ad is bound to
            // some snapshot together with the context's media id and adn device id.
            ConfigSnapshot bindingSnapshot = strategy == null ? ConfigSnapshot.DEFAULT : strategy;
            Iterator bindingIterator = ads.iterator();
            while (bindingIterator.hasNext()) {
                AdInfo adInfo = (AdInfo) bindingIterator.next();
                if (adInfo != null) {
                    String requestId1 = adRequest.requestId;
                    adInfo.bindExperimentRequestContext(bindingSnapshot,
                            requestId1,
                            requestContext.mediaId,
                            requestContext.adnDeviceId);
                }
            }
            long requestLatencyMs = System.currentTimeMillis() - requestLatencyStart;
            String requestId2 = adRequest.requestId;
            reportAdCount(ads.size(), requestLatencyMs, requestId2);
            return ads;
        } catch (Throwable throwable) {
            // Any failure, including a null response reaching getAdsList, is reported as a parse
            // failure and sent to the internal error reporter.
            long requestLatencyMs = System.currentTimeMillis() - requestLatencyStart;
            String requestId1 = adRequest.requestId;
            String errorMessage = throwable.getMessage();
            try {
                HashMap<String, Object> params = new EventBuilder().put("request_id", requestId1).put("error_code", -1).put("error_message", errorMessage).put("parse_time", requestLatencyMs).build();
                AdTracker.getInstance().trackEvent("", params);
            } catch (Exception e) {
            }
            InternalErrorReporter.report(TrackEvent.FAIL_TO_GET_AD_INFO, throwable, Collections.emptyMap());
            // The callback only decides the outcome. With one, errors are rethrown, and any
            // unknown error is wrapped as NO_AD. Without one, an empty list is returned.
            if (callback != null) {
                if (throwable instanceof AdRequestException) {
                    throw (AdRequestException) throwable;
                } else if (throwable instanceof ApiException) {
                    throw (ApiException) throwable;
                } else {
                    ErrorCode normalizedErrorCode = ErrorCode.UNKNOWN_ERROR;
                    String resolvedMessage = throwable.getMessage();
                    String currentRequestId = adRequest.requestId;
                    throw new AdRequestException(ErrorCode.NO_AD.code, resolvedMessage, currentRequestId);
                }
            }
            return new ArrayList();
        }
    }

    /**
     * The media id and space id are joined as decimal text without a separator, so media 12 with
     * space 345 gives "12345" before KeyUtils applies the "splashmaterial" suffix.
     */
    public static String buildSplashMaterialKey(long mediaId, long spaceId) {
        return KeyUtils.buildKey("" + mediaId + spaceId, "splashmaterial");
    }

    /**
     * Same joined id as the material key, but with the "splashmap" name. This is the key that the
     * track-id cache uses.
     */
    public static String buildSplashMapKey(long mediaId, long spaceId) {
        return KeyUtils.buildKey("" + mediaId + spaceId, "splashmap");
    }

    /**
     * Success event with a fixed response code of 200 and a response size of 0. Only the request
     * id and the latency vary.
     */
    public static void reportRequestSuccess(long latencyMs, String sdkRequestId) {
        try {
            HashMap<String, Object> params = new EventBuilder()
                    .put("request_id", sdkRequestId)
                    .put("response_code", 200)
                    .put("network_latency", latencyMs)
                    .put("response_size", 0L)
                    .build();
            AdTracker.getInstance().trackEvent("", params);
        } catch (Exception e) {
        }
    }

    /**
     * Reports how many ads were parsed and the time from the fetch start until after binding.
     */
    public static void reportAdCount(int count, long latencyMs, String sdkRequestId) {
        try {
            HashMap<String, Object> params = new EventBuilder()
                    .put("request_id", sdkRequestId)
                    .put("ad_count", count)
                    .put("parse_time", latencyMs)
                    .build();
            AdTracker.getInstance().trackEvent("", params);
        } catch (Exception e) {
        }
    }

    /**
     * Immutable per-request snapshot shared by the first and second strategy dispatches. A null
     * settings value becomes AdSettings.getDefault(). The params are copied into an unmodifiable
     * ordered map, so later changes to the source map do not leak in.
     */
    public static final class AdRequestContext {
        public final AdSettings settings;
        public final Map<String, String> params;
        public final Map<String, String> unmodifiableParams;
        public final long mediaId;
        public final String adnDeviceId;

        public AdRequestContext(AdSettings settings, Map<String, String> params,
                                long mediaId, String adnDeviceId) {
            this.settings = settings == null ? AdSettings.getDefault() : settings;
            this.params = params == null ? Collections.<String, String>emptyMap()
                    : Collections.unmodifiableMap(new LinkedHashMap<String, String>(params));
            // A second, independent unmodifiable copy of the same params. It is passed to the
            // first dispatch and to the fallback dispatch.
            this.unmodifiableParams = Collections.unmodifiableMap(new LinkedHashMap<String, String>(
                    AdLoader.copyMap(this.params)));
            this.mediaId = mediaId;
            // A null adn device id becomes "", and any other value is trimmed, so "  abc " is
            // stored as "abc".
            this.adnDeviceId = adnDeviceId == null ? "" : adnDeviceId.trim();
        }
    }
}
