/*
 * Holds an ad's request ids, app details, and install-start and installed monitor URLs and
 * headers, and converts this data to and from a compact JSON object. fromAdInfo builds an instance
 * from a loaded AdInfo. toJson writes short keys such as "pkg" and "rid" and skips null or
 * non-positive values. fromJson reads those same keys back. Header lists are never written to
 * JSON, so fromJson takes them as separate arguments. Video ids are stored as JSON array text, and
 * encodeVideoIds validates them when they are read from JSON.
 */
package com.tapsdk.tapad;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.AppInfo;
import com.tapsdk.tapad.model.entities.DynamicHeader;
import com.tapsdk.tapad.model.entities.InteractionInfo;
import com.tapsdk.tapad.model.entities.TrackBackData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdTrackParams {
    @Nullable
    public final String requestId;
    @Nullable
    public final String bidRequestId;
    @Nullable
    public final String trackId;
    /**
     * JSON array text rather than a list; toJson parses it back into a JSONArray.
     */
    @Nullable
    public final String videoIds;
    /**
     * Never null: fromAdInfo falls back to "" and fromJson rejects an empty value.
     */
    @NonNull
    public final String packageName;
    @Nullable
    public final String appName;
    @Nullable
    public final String deepLink;
    /**
     * 0 stands for unknown here; toJson omits values of 0 or less, and fromJson reads a missing
     * key as 0.
     */
    public final long appSize;
    public final long mediaId;
    @Nullable
    public final AdType adType;
    @Nullable
    public final List<String> installStartUrls;
    @Nullable
    public final List<String> installedUrls;
    @Nullable
    public final List<DynamicHeader> installStartHeaders;
    @Nullable
    public final List<DynamicHeader> installedHeaders;

    /**
     * The lists are stored by reference, without being copied or checked for null.
     */
    public AdTrackParams(@Nullable String requestId,
            @Nullable String bidRequestId,
            @Nullable String trackId,
            @Nullable String videoIds,
            @NonNull String packageName,
            @Nullable String appName,
            @Nullable String deepLink,
            long appSize,
            long mediaId,
            @Nullable AdType adType,
            @Nullable List<String> installStartUrls,
            @Nullable List<String> installedUrls,
            @Nullable List<DynamicHeader> installStartHeaders,
            @Nullable List<DynamicHeader> installedHeaders) {
        this.requestId = requestId;
        this.bidRequestId = bidRequestId;
        this.trackId = trackId;
        this.videoIds = videoIds;
        this.packageName = packageName;
        this.appName = appName;
        this.deepLink = deepLink;
        this.appSize = appSize;
        this.mediaId = mediaId;
        this.adType = adType;
        this.installStartUrls = installStartUrls;
        this.installedUrls = installedUrls;
        this.installStartHeaders = installStartHeaders;
        this.installedHeaders = installedHeaders;
    }

    @NonNull
    public static AdTrackParams fromAdInfo(@NonNull AdInfo adInfo, @Nullable AdType adType) {
        String requestId = adInfo.getOriginLoadRequestId();
        TrackBackData trackBackData = adInfo.trackBackData;
        String bidRequestId = (trackBackData == null ? null : trackBackData.requestId);
        // The bid request id is kept only when it differs from the load request id. For example,
        // if both are "r1", bidRequestId becomes null, so the same id is not serialized twice.
        if (requestId != null && requestId.equals(bidRequestId)) {
            bidRequestId = null;
        }
        String videoIds = adInfo.getExperimentRequestContext().experiment.videoIds;
        // An empty array string counts as no video ids, so toJson leaves out "vids".
        if ("[]".equals(videoIds)) {
            videoIds = null;
        }
        AppInfo appInfo = adInfo.appInfo;
        // A missing package falls back to "" so the field stays non-null; an instance built this
        // way is later written with "pkg": "" and cannot be read back by fromJson.
        String packageName = (appInfo == null || appInfo.packageName == null) ? "" : appInfo.packageName;
        String appName = appInfo == null ? null : appInfo.appName;
        InteractionInfo btnInteractionInfo = adInfo.btnInteractionInfo;
        String deepLink = (btnInteractionInfo == null ? null : btnInteractionInfo.deepLink);
        long appSize = appInfo == null ? 0 : appInfo.apkSize;
        List<String> installStartMonitorUrls = adInfo.installStartMonitorUrls;
        List<String> installedMonitorUrls = adInfo.installedMonitorUrls;
        List<DynamicHeader> installStartHeaders = adInfo.getInstallStartMonitorHeaderListWrapper();
        List<DynamicHeader> installedHeaders = adInfo.getInstalledMonitorHeaderListWrapper();
        return new AdTrackParams(
                requestId,
                bidRequestId,
                adInfo.trackId,
                videoIds,
                packageName,
                appName,
                deepLink,
                appSize,
                adInfo.mediaId,
                adType,
                installStartMonitorUrls,
                installedMonitorUrls,
                installStartHeaders,
                installedHeaders);
    }

    @Nullable
    public static AdTrackParams fromJson(
            @Nullable JSONObject root,
            @Nullable ArrayList<DynamicHeader> installStartHeaders,
            @Nullable ArrayList<DynamicHeader> installedHeaders) {
        try {
            // An empty or missing "pkg" rejects the whole record. A null root throws a
            // NullPointerException here, which the outer catch turns into null.
            String packageName = root.optString("pkg", "");
            if (packageName.isEmpty()) {
                return null;
            }
            // With a null fallback, optString returns null for missing keys, so absent fields stay
            // null instead of becoming empty strings.
            String requestId = root.optString("rid", null);
            String bidRequestId = root.optString("brid", null);
            String trackId = root.optString("tid", null);
            // An invalid "vids" array only clears videoIds; it does not reject the record.
            String videoIds = encodeVideoIds(root.optJSONArray("vids"));
            String appName = root.optString("an", null);
            String deepLink = root.optString("dp", null);
            long appSize = root.optLong("as", 0);
            long mediaId = root.optLong("mid", 0);
            String adTypeName = root.optString("adt", null);
            AdType adType = null;
            // An unknown enum name yields a null adType instead of failing the parse.
            if (adTypeName != null) {
                try {
                    adType = AdType.valueOf(adTypeName);
                } catch (IllegalArgumentException ignore) {
                    adType = null;
                }
            }
            JSONArray startUrlsJson = root.optJSONArray("isu");
            List<String> installStartUrls = null;
            // Entries that optString returns as null are skipped, and a list that ends up empty is
            // stored as null, which matches toJson omitting empty lists.
            if (startUrlsJson != null && startUrlsJson.length() != 0) {
                installStartUrls = new ArrayList<String>(startUrlsJson.length());
                for (int i = 0; i < startUrlsJson.length(); i++) {
                    String url = startUrlsJson.optString(i, null);
                    if (url != null) {
                        installStartUrls.add(url);
                    }
                }
                if (installStartUrls.isEmpty()) {
                    installStartUrls = null;
                }
            }
            JSONArray installedUrlsJson = root.optJSONArray("idu");
            List<String> installedUrls = null;
            if (installedUrlsJson != null && installedUrlsJson.length() != 0) {
                installedUrls = new ArrayList<String>(installedUrlsJson.length());
                for (int i = 0; i < installedUrlsJson.length(); i++) {
                    String url;
                    // Here an exception while reading any single entry rejects the whole record,
                    // not just that entry.
                    try {
                        url = installedUrlsJson.optString(i, null);
                    } catch (Exception e) {
                        return null;
                    }
                    if (url != null) {
                        installedUrls.add(url);
                    }
                }
                if (installedUrls.isEmpty()) {
                    installedUrls = null;
                }
            }
            return new AdTrackParams(
                    requestId,
                    bidRequestId,
                    trackId,
                    videoIds,
                    packageName,
                    appName,
                    deepLink,
                    appSize,
                    mediaId,
                    adType,
                    installStartUrls,
                    installedUrls,
                    installStartHeaders,
                    installedHeaders);
        } catch (Exception ignore) {
            return null;
        }
    }

    // Accepts at most 32 non-empty strings of up to 512 chars, serialized to at most 2048 UTF-8 bytes
    @Nullable
    public static String encodeVideoIds(@Nullable JSONArray videoIdsJson) {
        // Any one bad item rejects the whole array; bad items are never skipped. Items are trimmed
        // before they are checked, so [" a ", "b"] becomes ["a","b"] and is returned as that
        // 9-character string.
        if (videoIdsJson == null || videoIdsJson.length() == 0
                || videoIdsJson.length() > 32) {
            return null;
        }
        JSONArray validatedItems = new JSONArray();
        for (int i = 0; i < videoIdsJson.length(); i++) {
            Object itemRaw = videoIdsJson.opt(i);
            if (!(itemRaw instanceof String)) {
                return null;
            }
            String item = ((String) itemRaw).trim();
            if (item.isEmpty() || item.length() > 512) {
                return null;
            }
            validatedItems.put(item);
        }
        String value = validatedItems.toString();
        // The limit applies to UTF-8 bytes after JSON quoting and escaping, so characters outside
        // ASCII use up the budget faster than their character count suggests.
        return value.getBytes(StandardCharsets.UTF_8).length <= 2048
                ? value
                : null;
    }

    @NonNull
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // An exception ends the filling early, and the object is returned with only the keys that
        // were put before the failure.
        try {
            if (requestId != null) {
                json.put("rid", requestId);
            }

            if (bidRequestId != null) {
                json.put("brid", bidRequestId);
            }

            if (trackId != null) {
                json.put("tid", trackId);
            }

            if (videoIds != null) {
                // The stored text is parsed again here; if it is not a JSON array, the resulting
                // exception stops all later keys from being written.
                json.put("vids", new JSONArray(videoIds));
            }

            // "pkg" is always written, even when it is "".
            json.put("pkg", packageName);

            if (appName != null) {
                json.put("an", appName);
            }

            if (deepLink != null) {
                json.put("dp", deepLink);
            }

            if (appSize > 0) {
                json.put("as", appSize);
            }

            if (mediaId > 0) {
                json.put("mid", mediaId);
            }

            if (adType != null) {
                json.put("adt", adType.name());
            }

            if (installStartUrls != null && !installStartUrls.isEmpty()) {
                json.put("isu", new JSONArray(installStartUrls));
            }

            if (installedUrls != null && !installedUrls.isEmpty()) {
                json.put("idu", new JSONArray(installedUrls));
            }
        } catch (Exception ignored) {
        }

        return json;
    }
}
