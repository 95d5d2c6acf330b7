/*
 * Keeps one shared, thread-safe map of APK download controllers by download id.
 */
package com.tapsdk.tapad;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The APK download controllers by download id. */
public final class DownloadMgr {
    /**
     * The nested holder builds the single instance on first use.
     */
    public static final class InstanceHolder {
        public static final DownloadMgr INSTANCE = new DownloadMgr();
    }

    public final Map<String, ApkDownloadController> appdownloadControllers = new ConcurrentHashMap<>();
}
