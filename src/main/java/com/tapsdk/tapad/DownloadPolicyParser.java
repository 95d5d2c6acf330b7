package com.tapsdk.tapad;

import android.util.Base64;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.TapAdResp;
import com.tapsdk.tapad.model.entities.TrackBackData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DownloadPolicyParser {
    private static final int PROTOBUF_MAX_LENGTH = 349528;
    private static final int PROTOBUF_MAX_SIZE = 262144;

    public static class PolicyException extends Exception {
        public PolicyException(String message, Exception cause) {
            super(message, cause);
        }
    }

    public static final class UnsupportedVersionException extends PolicyException {
        public UnsupportedVersionException() { super("unsupported version", null); }
    }

    public static PolicyException policyError(String field) {
        return new PolicyException(field, null);
    }

    public static AdInfo parseDownloadPolicy(JSONObject response) throws PolicyException {
        try {
            if (!response.has("downloadCompletionPolicy")) {
                return null;
            }
            try {
                Object policyRaw = response.get("downloadCompletionPolicy");
                if (!(policyRaw instanceof JSONObject)) {
                    throw policyError("policy must be an object");
                }
                JSONObject policy = (JSONObject) policyRaw;
                Object versionRaw = policy.get("version");
                if (!(versionRaw instanceof Integer)) {
                    throw policyError("version must be an integer");
                }
                if ((Integer) versionRaw != 1) {
                    throw new UnsupportedVersionException();
                }
                String encoded = requireString(policy, "adObjectProtoBase64");
                if (encoded.isEmpty() || encoded.length() > PROTOBUF_MAX_LENGTH) {
                    throw policyError("invalid protobuf size");
                }
                byte[] protoBytes;
                try {
                    protoBytes = Base64.decode(encoded, Base64.NO_WRAP);
                } catch (IllegalArgumentException error) {
                    throw new PolicyException("invalid protobuf base64", error);
                }
                if (protoBytes.length == 0 || protoBytes.length > PROTOBUF_MAX_SIZE
                        || !encoded.equals(Base64.encodeToString(protoBytes, Base64.NO_WRAP))) {
                    throw policyError("non-canonical protobuf base64");
                }
                String requestId = requireString(policy, "requestId");
                String requestUuid = requireString(policy, "requestUuid");
                long spaceId = requireLong("spaceId", policy.get("spaceId"));
                long mediaId = requireLong("mediaId", policy.get("mediaId"));
                if (spaceId < 0 || mediaId < 0) {
                    throw policyError("negative identity");
                }
                TapAdResp.AdObject snapshot = TapAdResp.AdObject.parseFrom(protoBytes);
                if (!snapshot.hasAppInfo() || snapshot.getAppInfo().getApkUrlsCount() == 0) {
                    throw policyError("snapshot is not an APK ad");
                }
                if (response.has("fileName")) {
                    String fileName = requireString(response, "fileName");
                    if (fileName.isEmpty() || fileName.contains("/") || fileName.contains("\\")
                            || fileName.contains("\u0000") || ".".equals(fileName)
                            || "..".equals(fileName)) {
                        throw policyError("unsafe fileName");
                    }
                }
                validateDownloadConfig(response, snapshot);
                AdInfo ad = new AdInfo(snapshot, new TrackBackData(spaceId, requestId, requestUuid));
                ad.mediaId = mediaId;
                return ad;
            } catch (PolicyException error) {
                throw error;
            } catch (Exception error) {
                throw new PolicyException("malformed policy", error);
            }
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public static void validateDownloadConfig(JSONObject response, TapAdResp.AdObject snapshot)
            throws PolicyException, JSONException {
        TapAdResp.AppInfo snapshotInfo = snapshot.getAppInfo();
        String primaryUrl = requireString(response, "url");
        if (response.has("urls")) {
            Object urlsRaw = response.get("urls");
            if (!(urlsRaw instanceof JSONArray)) {
                throw policyError("urls must be an array");
            }
            JSONArray urls = (JSONArray) urlsRaw;
            if (urls.length() == 0) {
                throw policyError("urls must not be empty");
            }
            Object expiresRaw = response.get("urlExpires");
            if (!(expiresRaw instanceof JSONArray)) {
                throw policyError("urlExpires must be an array");
            }
            JSONArray expires = (JSONArray) expiresRaw;
            if (expires.length() != urls.length()) {
                throw policyError("url expiry count does not match urls");
            }
            List<String> snapshotUrls = new ArrayList<>();
            List<Long> snapshotExpires = new ArrayList<>();
            for (TapAdResp.ApkUrl candidate : snapshotInfo.getApkUrlsList()) {
                if (!candidate.getUrl().isEmpty()) {
                    snapshotUrls.add(candidate.getUrl());
                    snapshotExpires.add(candidate.getExpireTime());
                }
            }
            if (urls.length() != snapshotUrls.size()) {
                throw policyError("urls do not match snapshot validity selection");
            }
            for (int i = 0; i < urls.length(); i++) {
                Object urlRaw = urls.get(i);
                if (!(urlRaw instanceof String) || ((String) urlRaw).isEmpty()) {
                    throw policyError("urls entries must be non-empty strings");
                }
                String url = (String) urlRaw;
                if (i == 0 && !primaryUrl.equals(url)) {
                    throw policyError("url must match first urls entry");
                }
                if (!url.equals(snapshotUrls.get(i))) {
                    throw policyError("urls do not match snapshot order");
                }
                if (requireLong("urlExpires entry", expires.get(i)) != snapshotExpires.get(i)) {
                    throw policyError("url expiry does not match snapshot");
                }
            }
        } else if (response.has("urlExpire")) {
            // 只与快照中第一个非空 URL 比较
            boolean found = false;
            for (TapAdResp.ApkUrl candidate : snapshotInfo.getApkUrlsList()) {
                if (candidate.getUrl().isEmpty()) {
                    continue;
                }
                if (!primaryUrl.equals(candidate.getUrl())
                        || requireLong("urlExpire", response.get("urlExpire")) != candidate.getExpireTime()) {
                    throw policyError("download scalar URL does not match snapshot order");
                }
                found = true;
                break;
            }
            if (!found) {
                throw policyError("snapshot has no non-empty scalar URL");
            }
        } else if (!primaryUrl.equals(snapshotInfo.getApkUrls(0).getUrl())) {
            throw policyError("download URL does not match snapshot primary");
        }

        if (!requireString(response, "packageName").equals(snapshotInfo.getPackageName())
                || !requireString(response, "md5").equals(snapshotInfo.getApkMd5())
                || requireLong("expectedSize", response.get("expectedSize")) != snapshotInfo.getApkSize()
                || requireLong("apkVerifyType", response.get("apkVerifyType")) != snapshotInfo.getApkVerifyType().getNumber()) {
            throw policyError("download config does not match snapshot");
        }
    }

    public static String requireString(JSONObject json, String key) throws PolicyException, JSONException {
        Object value = json.get(key);
        if (!(value instanceof String)) {
            throw policyError(key + " must be a string");
        }
        return (String) value;
    }

    public static long requireLong(String key, Object value) throws PolicyException {
        if (value instanceof Integer || value instanceof Long) {
            return ((Number) value).longValue();
        }
        throw policyError(key + " must be an integer");
    }

    // 原样抛出受检异常，不做包装
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
