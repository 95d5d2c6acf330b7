package com.tapsdk.tapad;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Front of the security module for reward screens: per reward key it keeps when the screen was
 * shown and closed and how many touches it had. The module itself (loaded through
 * DirichletRuntime.loadSecurityModuleFromAsset) is not in the tree, so nothing is sent on; a flush
 * drops the closed screens' records.
 */
public final class IoniaSecurityManager {
    public static final IoniaSecurityManager INSTANCE = new IoniaSecurityManager();

    public static final class ScreenRecord {
        public String requestUuid;
        public long shownAt;
        public long closedAt;
        public int touches;
    }

    public final Map<String, ScreenRecord> records = new HashMap<>();

    private synchronized ScreenRecord record(String key, String uuid) {
        ScreenRecord r = records.get(key);
        if (r == null) {
            r = new ScreenRecord();
            records.put(key, r);
        }
        r.requestUuid = uuid;
        return r;
    }

    public void showAsync(String key, String uuid) {
        ScreenRecord r = record(key, uuid);
        synchronized (this) {
            r.shownAt = SystemClock.elapsedRealtime();
        }
    }

    public void onMotionEvent(String key, String uuid, MotionEvent event) {
        if (event == null || event.getActionMasked() != MotionEvent.ACTION_DOWN) return;
        ScreenRecord r = record(key, uuid);
        synchronized (this) {
            r.touches++;
        }
    }

    public void closeAsync(String key, String uuid) {
        ScreenRecord r = record(key, uuid);
        synchronized (this) {
            r.closedAt = SystemClock.elapsedRealtime();
        }
    }

    public synchronized void scheduleFlush() {
        for (Iterator<ScreenRecord> it = records.values().iterator(); it.hasNext(); ) {
            if (it.next().closedAt > 0) it.remove();
        }
    }
}
