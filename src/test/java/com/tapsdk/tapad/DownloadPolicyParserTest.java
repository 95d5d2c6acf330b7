/*
 * Builds a download request JSON around a serialized AdObject snapshot and feeds it to
 * DownloadPolicyParser.parseDownloadPolicy. When the request's fields agree with the snapshot, the
 * parser gives back the snapshot's ad together with the policy's media id. A different policy
 * version is refused, and so is a URL that differs from the snapshot.
 */
package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.util.Base64;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.TapAdResp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The runtime's download request carries the ad's snapshot; its download fields must match it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadPolicyParserTest {
    /**
     * The snapshot is the AdObject's protobuf bytes in Base64 with NO_WRAP. Its package name, size
     * 64, md5 "abc" and first APK URL with expire time 99 are repeated as the request's scalar
     * fields. Changing only url therefore breaks the match, while changing only version tests the
     * version check.
     */
    static JSONObject request(int version, String url) throws Exception {
        TapAdResp.AdObject ad = TapAdResp.AdObject.newBuilder().setTrackId("t1").setAppInfo(TapAdResp.AppInfo.newBuilder()
                .setPackageName("com.example.placeholder").setApkSize(64).setApkMd5("abc")
                .addApkUrls(TapAdResp.ApkUrl.newBuilder().setUrl("http://127.0.0.1/a.apk").setExpireTime(99))).build();
        JSONObject policy = new JSONObject().put("version", version).put("requestId", "r1").put("requestUuid", "u1")
                .put("spaceId", 5).put("mediaId", 7)
                .put("adObjectProtoBase64", Base64.encodeToString(ad.toByteArray(), Base64.NO_WRAP));
        return new JSONObject().put("downloadCompletionPolicy", policy).put("url", url).put("urlExpire", 99)
                .put("packageName", "com.example.placeholder").put("md5", "abc").put("expectedSize", 64).put("apkVerifyType", 0);
    }

    @Test
    public void aMatchingRequestGivesTheSnapshotsAdAndMismatchesAreRefused() throws Exception {
        // Version 1 with the snapshot's own URL parses. trackId comes from the snapshot, and
        // mediaId 7 comes from the policy object, since the AdObject sets no media id.
        AdInfo ad = DownloadPolicyParser.parseDownloadPolicy(request(1, "http://127.0.0.1/a.apk"));
        assertEquals("t1", ad.trackId);
        assertEquals(7, ad.mediaId);
        assertEquals("http://127.0.0.1/a.apk", ad.appInfo.apkUrls.get(0).url);
        // Version 2 is refused with UnsupportedVersionException before any field comparison is
        // reported.
        assertThrows(DownloadPolicyParser.UnsupportedVersionException.class, () -> DownloadPolicyParser.parseDownloadPolicy(request(2, "http://127.0.0.1/a.apk")));
        DownloadPolicyParser.PolicyException e = assertThrows(DownloadPolicyParser.PolicyException.class,
                () -> DownloadPolicyParser.parseDownloadPolicy(request(1, "http://127.0.0.1/other.apk")));
        // A URL that differs from the snapshot's first APK URL is refused with this exact message.
        assertEquals("download scalar URL does not match snapshot order", e.getMessage());
    }
}
