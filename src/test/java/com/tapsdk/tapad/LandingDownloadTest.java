/*
 * Runs the landing page download paths against a TapAdServerStandIn server, using a resumed
 * Activity whose content view is a FrameLayout container. Both BrowserBridge.beginTask and a shown
 * DownloadBottomDialog download the server's APK and start the translucent stub activity with an
 * apk_path extra, after which their UI goes away. Each test polls the main looper and the
 * application's started activities until the stub intent appears.
 */
package com.tapsdk.tapad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.tapsdk.tapad.standin.TapAdServerStandIn;
import com.tapsdk.tapad.stub.activity.Stub_Install_or_OpenApp_Translucent_Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The landing page's download link (BrowserBridge): the bar shows the download, the finished APK goes to the installer. */
@RunWith(RobolectricTestRunner.class)
public class LandingDownloadTest {
    TapAdServerStandIn server;
    Activity activity;
    FrameLayout container;

    @Before
    public void setUp() throws Exception {
        server = TapAdServerStandIn.start(TapAdInitTest.KEY);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
        AppContextHolder.appContext = activity.getApplicationContext();
        // These statics are reset as in the other download tests. One second of looper time then
        // runs anything the activity setup posted.
        ApkDownloadController.shortPath = null;
        InstallClickGuard.lastClickTime = 0;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theDownloadLinkFillsTheBarAndHandsTheApkToTheInstaller() throws Exception {
        // The server delays each APK part by 20 ms, so the download lasts long enough for the
        // polling loop to see the bar in state 2.
        server.apkPartDelayMs = 20;
        BrowserBridge bridge = new BrowserBridge(activity, container, null, "9", "c1", AdType.RewardedAd,
                "com.example.placeholder", "Placeholder app", "", server.apk.length, 1);
        // The task is given the APK's URL, a user agent "UA", the APK MIME type and the expected
        // length. The bar and the download follow from this call.
        bridge.beginTask(server.baseUrl + "/material/app.apk", "UA", null, "application/vnd.android.package-archive", server.apk.length);
        long end = System.currentTimeMillis() + 15000;
        boolean sawBar = false;
        Intent stub = null;
        while (stub == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // sawBar latches once the bottom bar is visible while state is 2. It is checked every
            // round because the bar may hide again after the hand-off.
            sawBar |= bridge.bottomBar.getVisibility() == View.VISIBLE && bridge.state == 2;
            stub = shadowOf(activity.getApplication()).getNextStartedActivity();
            Thread.sleep(10);
        }
        assertTrue(sawBar);
        assertEquals(Stub_Install_or_OpenApp_Translucent_Activity.class.getName(), stub.getComponent().getClassName());
        File apk = new File(stub.getStringExtra("apk_path"));
        // The saved file is named after the URL's last path segment, app.apk, and holds the
        // server's bytes.
        assertEquals("app.apk", apk.getName());
        assertArrayEquals(server.apk, Files.readAllBytes(apk.toPath()));
        // After 400 ms of looper time, the bar must be gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, bridge.bottomBar.getVisibility());
    }

    @Test
    public void theWebDownloadSheetDownloadsAndHandsTheApkToTheInstaller() throws Exception {
        // The sheet gets the file name sheet.apk and the APK's length. Showing it starts the
        // download, and the test waits up to 10 s for the stub intent.
        DownloadBottomDialog sheet = new DownloadBottomDialog(activity, new WebDownloadInfo(server.baseUrl + "/material/app.apk",
                "sheet.apk", "Placeholder app", server.apk.length), null, "9", "c1");
        sheet.show();
        Intent stub = null;
        for (long end = System.currentTimeMillis() + 10000; stub == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            stub = shadowOf(activity.getApplication()).getNextStartedActivity();
        }
        assertArrayEquals(server.apk, Files.readAllBytes(new File(stub.getStringExtra("apk_path")).toPath()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Once the APK is handed over, 400 ms of looper time is enough for the sheet to be
        // dismissed.
        assertTrue(!sheet.isShowing());
    }
}
