package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.TapAdResp;
import com.tapsdk.tapad.model.entities.TrackBackData;
import com.tapsdk.tapad.standin.TapAdServerStandIn;
import com.tapsdk.tapad.stub.activity.Stub_Install_or_OpenApp_Translucent_Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The install/open reminder (ApkActionDialogManager) of a download ad whose APK is already on disk. */
@RunWith(RobolectricTestRunner.class)
public class ApkReminderTest {
    TapAdServerStandIn server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theReminderOfADownloadedApkInstallsItOnItsButton() throws Exception {
        server = TapAdServerStandIn.start(TapAdInitTest.KEY);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppContextHolder.appContext = activity.getApplicationContext();
        // Static state from earlier runs is cleared, so the APK path is derived again and an old
        // click time can't block the install click.
        ApkDownloadController.shortPath = null;
        InstallClickGuard.lastClickTime = 0;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AdInfo ad = new AdInfo(server.downloadAd(TapAdResp.AdObject.newBuilder().setTrackId("track-9").setShowApkOpenDialog(1)
                .setReminderActivationMonitor(TapAdResp.MonitorUrls.newBuilder().addUrls(server.baseUrl + "/monitor/reminder?track=track-9"))
                .build()), new TrackBackData(9, "r-9", "uuid-r-9"));
        File apk = ApkDownloadController.getApkFile(activity, ad);
        // The parent directory may not exist yet; writing the served bytes here makes the ad's APK
        // count as already downloaded.
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), server.apk);

        List<String> heard = new CopyOnWriteArrayList<>();
        ApkActionDialogManager.Holder.INSTANCE.showApkActionDialog(activity, ad, new ApkActionDialogManager.DialogCallback() {
            public void onShown() { heard.add("shown"); }
            public void onDismissed() { heard.add("dismissed"); }
        }, () -> heard.add("positive"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The stub is started through the application, so the intent is read from the
        // application's shadow, not the activity's.
        Intent stub = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Stub_Install_or_OpenApp_Translucent_Activity.class.getName(), stub.getComponent().getClassName());
        assertEquals(apk.getAbsolutePath(), stub.getStringExtra("apk_path"));
        // The positive callback runs before the dismissal is reported.
        assertEquals(List.of("shown", "positive", "dismissed"), heard);
        // The monitor ping is sent off the main thread, so this waits up to 5 s of real time for
        // the server to record it.
        for (long end = System.currentTimeMillis() + 5000; server.pings.isEmpty() && System.currentTimeMillis() < end; ) Thread.sleep(20);
        assertTrue(server.pings.toString(), server.pings.contains("/monitor/reminder?track=track-9"));
    }
}
