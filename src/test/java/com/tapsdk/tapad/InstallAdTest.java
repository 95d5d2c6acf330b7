/*
 * Drives InstallAdController through download ads served by a TapAdServerStandIn server. An
 * AdStartEvent starts the APK download, each listener callback is appended to heard as a word, and
 * await() polls heard while running the main looper. setUp attaches the app context, initializes
 * CacheManager, clears ApkDownloadController.shortPath and InstallClickGuard.lastClickTime, and
 * registers StatFs figures for the APK cache directory. The tests cover the download, install and
 * install report; a failing first URL followed by the next one; a retry after no valid URL; and a
 * download finished for the runtime.
 */
package com.tapsdk.tapad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ApkUrlInfo;
import com.tapsdk.tapad.model.entities.TapAdResp;
import com.tapsdk.tapad.model.entities.TrackBackData;
import com.tapsdk.tapad.standin.TapAdServerStandIn;
import com.tapsdk.tapad.stub.activity.Stub_Install_or_OpenApp_Translucent_Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A download ad's button (InstallAdController, as the ad screens hold it): download, install, install report. */
@RunWith(RobolectricTestRunner.class)
public class InstallAdTest {
    TapAdServerStandIn server;
    Application app;
    /**
     * A copy-on-write list, so await() can scan it while callbacks add entries.
     */
    final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Each callback records only its name; progress values are not kept.
     */
    final InstallAdController.AdEventListener listener = new InstallAdController.AdEventListener() {
        public void onCancel() { heard.add("cancel"); }
        public void onProgress(int progress) { heard.add("progress"); }
        public void onResume() { heard.add("resume"); }
        public void onComplete() { heard.add("complete"); }
        public void onInstalled() { heard.add("installed"); }
        public void onFailed() { heard.add("failed"); }
    };

    @Before
    public void setUp() throws Exception {
        server = TapAdServerStandIn.start(TapAdInitTest.KEY);
        app = RuntimeEnvironment.getApplication();
        AppContextHolder.appContext = app;
        CacheManager.getInstance().initialize();
        // These are statics, so each test resets them. A last click time of 0 puts the first
        // install click outside the click guard.
        ApkDownloadController.shortPath = null;
        InstallClickGuard.lastClickTime = 0;
        // Registers 1000 total, free and available blocks for the cache directory with
        // ShadowStatFs, which supplies the figures StatFs reports for that path.
        org.robolectric.shadows.ShadowStatFs.registerStats(ApkDownloadController.getCacheDir(app), 1000, 1000, 1000);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A download ad as the bid reply makes it. */
    AdInfo downloadAd() {
        // server.downloadAd adds the download parts to the ad. The expire time is one hour after
        // now in epoch seconds, so the ad has not expired.
        TapAdResp.AdObject ad = server.downloadAd(TapAdResp.AdObject.newBuilder().setTrackId("track-9").setSpaceId(9)
                .setExpireTime(System.currentTimeMillis() / 1000 + 3600).build());
        return new AdInfo(ad, new TrackBackData(9, "r-9", "uuid-r-9"));
    }

    /**
     * Waits up to 15 s for a word to appear in heard. Each round idles the main looper so posted
     * callbacks run, and on timeout the test fails with everything heard so far.
     */
    void await(String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!heard.contains(what)) {
            assertTrue("timed out waiting for " + what + ", heard " + heard, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void theButtonDownloadsTheApkThenInstallsItAndTheInstallIsReported() throws Exception {
        AdInfo ad = downloadAd();
        InstallAdController controller = new InstallAdController(app, listener, ad, AdType.RewardedAd);
        controller.handleEvent(new InstallAdController.AdStartEvent(ad));
        await("complete");
        // The downloaded file must match the server's APK byte for byte.
        File apk = ApkDownloadController.getApkFile(app, ad);
        assertArrayEquals(server.apk, Files.readAllBytes(apk.toPath()));

        // The button of a downloaded ad installs (AdClickUtils sends AdInstalledEvent), once past the 500 ms click guard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The install goes through the translucent stub activity. Creating that activity from the
        // started intent then starts the installer intent, which carries the APK MIME type.
        controller.handleEvent(new InstallAdController.AdInstalledEvent(ad));
        shadowOf(Looper.getMainLooper()).idle();
        Intent stub = shadowOf(app).getNextStartedActivity();
        assertEquals(Stub_Install_or_OpenApp_Translucent_Activity.class.getName(), stub.getComponent().getClassName());
        Robolectric.buildActivity(Stub_Install_or_OpenApp_Translucent_Activity.class, stub).create();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());

        // Broadcasting PACKAGE_ADDED for the ad's package leads to an install ping to the server.
        // Because the ping arrives without the looper's help, the loop polls for up to 5 s.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.placeholder")));
        shadowOf(Looper.getMainLooper()).idle();
        long end = System.currentTimeMillis() + 5000;
        while (server.pings.stream().noneMatch(p -> p.startsWith("/monitor/installed")) && System.currentTimeMillis() < end) Thread.sleep(20);
        // The install report must name the ad's track id, track-9.
        assertTrue(server.pings.toString(), server.pings.stream().anyMatch(p -> p.startsWith("/monitor/installed?track=track-9")));
    }

    @Test
    public void aBrokenUrlFailsAndAfterTheConnectTimeoutTheNextUrlIsTried() throws Exception {
        AdInfo ad = downloadAd();
        // A missing URL is put first in the list. The first attempt fails before any APK request
        // reaches the server, and 30 s of looper time passes the connect timeout so the next URL,
        // the server's APK, is tried and completes.
        ad.appInfo.apkUrls.add(0, new ApkUrlInfo(server.baseUrl + "/material/missing.apk", ad.expireTime));
        InstallAdController controller = new InstallAdController(app, listener, ad, AdType.RewardedAd);
        controller.handleEvent(new InstallAdController.AdStartEvent(ad));
        await("failed");
        assertTrue(server.apkRequests.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        await("complete");
        assertEquals(server.apk.length, ApkDownloadController.getApkFile(app, ad).length());
    }

    @Test
    public void aDownloadWithNoValidUrlFailsAndALaterTapStartsItAgain() throws Exception {
        AdInfo ad = downloadAd();
        ApkUrlInfo url = ad.appInfo.apkUrls.get(0);
        ad.appInfo.apkUrls.set(0, new ApkUrlInfo(url.url, 946656001L)); // expired (2000)
        InstallAdController controller = new InstallAdController(app, listener, ad, AdType.RewardedAd);
        // With the only URL expired, the start reports failed.
        controller.handleEvent(new InstallAdController.AdStartEvent(ad));
        await("failed");
        // The URL is put back and a new AdStartEvent goes to the same controller. The download
        // then completes, so an earlier failure does not stop a later tap.
        ad.appInfo.apkUrls.set(0, url);
        controller.handleEvent(new InstallAdController.AdStartEvent(ad));
        await("complete");
        assertArrayEquals(server.apk, Files.readAllBytes(ApkDownloadController.getApkFile(app, ad).toPath()));
    }

    @Test
    public void aDownloadFinishedForTheRuntimeStartsTheInstallAndKeepsTheAdAsUninstalled() throws Exception {
        // An ad with render type 3 is downloaded through DownloadManager itself, not the
        // controller. The URL's expiry is Long.MAX_VALUE, and the file goes to the APK cache
        // directory as runtime.apk.
        TapAdResp.AdObject object = server.downloadAd(TapAdResp.AdObject.newBuilder().setTrackId("track-9").setSpaceId(9)
                .setRenderStyles(TapAdResp.RenderStyles.newBuilder().setRenderType(3)).build());
        AdInfo ad = new AdInfo(object, new TrackBackData(9, "r-9", "uuid-r-9"));
        DownloadManager dm = new DownloadManager(app);
        DownloadRequest.Builder b = new DownloadRequest.Builder().setUrl(Long.MAX_VALUE, ad.appInfo.apkUrls.get(0).url);
        b.saveDir = ApkDownloadController.getCacheDir(app);
        b.fileName = "runtime.apk";
        dm.startDownload(b.build(), 3, "Placeholder app", "com.example.placeholder", null,
                file -> AdInstallHelper.handleDownloadFinished(app, ad, file));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent stub = null;
        // The loop polls up to 10 s, idling the looper, until an activity start is seen.
        for (long end = System.currentTimeMillis() + 10000; stub == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            stub = shadowOf(app).getNextStartedActivity();
        }
        // The stub intent's apk_path extra names the downloaded runtime.apk.
        assertTrue(stub.getStringExtra("apk_path").endsWith("runtime.apk"));
        // The ad is stored in the persistent cache under uninstalled_ad_info with the runtime.apk
        // path.
        assertTrue(CacheManager.getInstance().persistentCache.get("uninstalled_ad_info").toString().contains("runtime.apk"));
    }
}
