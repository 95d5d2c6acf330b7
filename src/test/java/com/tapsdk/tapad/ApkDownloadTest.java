package com.tapsdk.tapad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.tapsdk.tapad.internal.runtime.download.ApkNotificationReceiver;
import com.tapsdk.tapad.standin.TapAdServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The id-keyed downloads (DownloadManager as BrowserBridge and the runtime use it) with their notification. */
@RunWith(RobolectricTestRunner.class)
public class ApkDownloadTest {
    TapAdServerStandIn server;
    Application app;
    DownloadManager dm;
    final List<SdkEvent> events = new CopyOnWriteArrayList<>();
    File dir;

    @Before
    public void setUp() throws Exception {
        server = TapAdServerStandIn.start(TapAdInitTest.KEY);
        // 1.5 MB: big enough for two blocks
        server.apk = new byte[3 << 19];
        // The fixed seed gives the same bytes on every run.
        new java.util.Random(7).nextBytes(server.apk);
        app = RuntimeEnvironment.getApplication();
        dir = new File(app.getCacheDir(), "apk-test");
        // Clears the static notifier singleton, so getInstance builds one for this test's
        // application.
        DownloadNotifier.instance = null;
        dm = new DownloadManager(app);
        dm.notificationsEnabled = true;
        dm.notifier = DownloadNotifier.getInstance(app);
        dm.setStatusListener(events::add);
        // The receiver reaches the manager only through this static weak reference; the dm field
        // keeps the manager reachable for the whole test.
        ApkNotificationReceiver.downloadControllerRef = new WeakReference<>(dm);
        app.registerReceiver(new ApkNotificationReceiver(Process.myPid()), ApkNotificationReceiver.buildIntentFilter(app), Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    DownloadRequest.Builder request(String md5) {
        // minBlockSize 1024 and blockCount 2 split the 1,572,864-byte file into two halves of
        // 786,432 bytes, which the range test checks.
        DownloadRequest.Builder b = new DownloadRequest.Builder().setUrl(Long.MAX_VALUE, server.baseUrl + "/material/app.apk");
        b.saveDir = dir.getAbsolutePath();
        b.fileName = "app.apk";
        b.resumable = true;
        b.minBlockSize = 1024;
        b.blockCount = 2;
        b.md5 = md5;
        return b;
    }

    static String md5(byte[] b) throws Exception {
        // Signum 1 keeps the digest positive, and %032x pads it with leading zeros to 32 hex
        // digits.
        return String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(b)));
    }

    static void await(String what, BooleanSupplier done) throws InterruptedException {
        // Gives up after 15 s of real time; the main looper is idled every round so posted events
        // and notifications are processed.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    boolean saw(int state) {
        for (SdkEvent e : events) if (e.state == state) return true;
        return false;
    }

    int notificationIcon() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Returns the newest notification's small-icon resource id, or 0 when there is none; tests
        // compare it with the download, pause and done drawables.
        return all.isEmpty() ? 0 : all.get(all.size() - 1).getSmallIcon().getResId();
    }

    void broadcast(String suffix, int id) {
        // Builds the same action name the receiver filters on; the download_id extra picks the
        // download, and setPackage keeps the broadcast inside the app for the non-exported
        // receiver.
        app.sendBroadcast(new Intent(ApkNotificationReceiver.buildActionName(app, suffix)).putExtra("download_id", id).setPackage(app.getPackageName()));
    }

    @Test
    public void theNotificationPausesAndResumesTheDownloadWhichFinishesWithTheServersBytes() throws Exception {
        // A 5 ms delay per part slows the transfer so the pause lands mid-download; the delay is
        // dropped to 0 before resuming.
        server.apkPartDelayMs = 5;
        File[] delivered = new File[1];
        int id = dm.startDownload(request(md5(server.apk)).build(), 7, "Placeholder app", "com.example.app", null, f -> delivered[0] = f);
        await("progress past 400 KB", () -> events.stream().anyMatch(e -> e.state == 2 && e.downloadedBytes > 400000));
        assertEquals(android.R.drawable.stat_sys_download, notificationIcon());
        broadcast("_download_pause", id);
        await("paused", () -> saw(3));
        assertEquals(android.R.drawable.ic_media_pause, notificationIcon());
        // Remembers the request count so only the requests made after the resume are examined.
        int before = server.apkRequests.size();
        server.apkPartDelayMs = 0;
        broadcast("_download_resume", id);
        await("completed", () -> delivered[0] != null);
        assertArrayEquals(server.apk, Files.readAllBytes(delivered[0].toPath()));
        // Resume asks only for what a block still lacks: a block that had begun goes on from where it stopped.
        List<String> resumed = server.apkRequests.subList(before, server.apkRequests.size());
        // Passes if the first block resumes from a nonzero offset up to 786431 (for example
        // bytes=400000-786431), or the second block resumes from an offset other than its start
        // 786432; a full restart of both blocks sends exactly the two original ranges and fails.
        assertTrue(resumed.toString(), resumed.stream().anyMatch(r -> r.matches("bytes=[1-9][0-9]*-786431")
                || (r.matches("bytes=[0-9]+-1572863") && !r.equals("bytes=786432-1572863"))));
        // After completion, the notification changes to the download-done icon.
        await("install notification", () -> notificationIcon() == android.R.drawable.stat_sys_download_done);
    }

    @Test
    public void aPausedDownloadWhoseTempFileIsGoneStartsOverOnResume() throws Exception {
        server.apkPartDelayMs = 5;
        File[] delivered = new File[1];
        int id = dm.startDownload(request(null).build(), 11, "Placeholder app", "com.example.app", null, f -> delivered[0] = f);
        await("progress past 400 KB", () -> events.stream().anyMatch(e -> e.state == 2 && e.downloadedBytes > 400000));
        dm.pause(id);
        await("paused", () -> saw(3));
        // Deletes the in-progress temp file while paused; the resume must start over and still
        // deliver exactly the served bytes.
        assertTrue(new File(dir, "app.apk.tmp").delete());
        server.apkPartDelayMs = 0;
        dm.resume(id);
        await("completed", () -> delivered[0] != null);
        assertArrayEquals(server.apk, Files.readAllBytes(delivered[0].toPath()));
    }

    @Test
    public void theNotificationsCancelStopsTheDownloadAndRemovesIt() throws Exception {
        server.apkPartDelayMs = 50;
        int id = dm.startDownload(request(null).build(), 8, "Placeholder app", "com.example.app", null, null);
        await("progress", () -> saw(2));
        broadcast("_download_cancel", id);
        await("canceled", () -> saw(8));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancel removes every notification and leaves no final app.apk.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertTrue(!new File(dir, "app.apk").exists());
    }

    @Test
    public void aFileWhoseMd5DiffersFailsVerificationAndIsNotKept() throws Exception {
        // The expected digest here differs from the served bytes' digest, so the download ends in
        // state 7 and no app.apk is kept.
        int id = dm.enqueue(request("00000000000000000000000000000000").build());
        await("failed", () -> saw(7));
        assertTrue(!new File(dir, "app.apk").exists());
        DownloadRequest ok = request(md5(server.apk)).build();
        Files.write(new File(dir, "x.apk").toPath(), server.apk);
        // verifyFile returns 0 when the file matches the request's md5 and 3 when it does not.
        assertEquals(0, dm.verifyFile(ok, new File(dir, "x.apk")));
        assertEquals(3, dm.verifyFile(request("00000000000000000000000000000000").build(), new File(dir, "x.apk")));
        assertTrue(id > 0);
    }

    @Test
    public void blocksAskForTheirOwnRangesAndALengthlessReplyIsStillSavedWhole() throws Exception {
        File[] delivered = new File[1];
        dm.startDownload(request(null).build(), 9, "Placeholder app", null, null, f -> delivered[0] = f);
        await("completed", () -> delivered[0] != null);
        // Sorted because the two blocks run concurrently and their order varies; the one-byte
        // bytes=0-0 request comes before the two block ranges.
        assertEquals(List.of("bytes=0-0", "bytes=0-786431", "bytes=786432-1572863"), server.apkRequests.stream().sorted().collect(java.util.stream.Collectors.toList()));
        delivered[0].delete();
        // The server now replies without a length, and the download must still save the whole
        // file.
        server.apkPlain = true;
        delivered[0] = null;
        dm.startDownload(request(null).build(), 10, "Placeholder app", null, null, f -> delivered[0] = f);
        await("completed without a length", () -> delivered[0] != null);
        assertArrayEquals(server.apk, Files.readAllBytes(delivered[0].toPath()));
    }
}
