/*
 * Process-wide singleton that keeps telemetry settings in the SafeSP store: candidate server URLs,
 * a set of event strings, a count, an open flag and a session id. getAvailableServerUrl probes the
 * cached URLs with blocking HEAD requests on the caller's thread and falls back to
 * DefaultDomain.host. Every getter returns a fixed default when the store is null or throws, and
 * every setter then does nothing.
 */
package com.tapsdk.tapad.group.tracking;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tapsdk.tapad.ConnectionFactory;
import com.tapsdk.tapad.DefaultDomain;
import com.tapsdk.tapad.group.storage.SafeSP;
import com.tapsdk.tapad.group.utils.NetworkUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TelemetryServerUrlManager {

    private static final String TAG = "TelemetryServerUrlManager";
    private static final String SP_NAME = "dirichlet_telemetry_server_urls";
    private static final String KEY_SERVER_URLS = "server_urls";
    private static final String KEY_COUNTLY_EVENTS = "countly_events";
    private static final String KEY_COUNTLY_COUNT = "countly_count";
    private static final String KEY_SESSION_ID = "session_id";
    private static final String KEY_SDK_STATUS_OPEN = "sdk_status_open";
    /**
     * Timeouts are in milliseconds and apply to each probe, so one unreachable URL can cost up to
     * about 8 seconds.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 3000;
    
    private final Context context;
    private final SafeSP safeSP;
    private static volatile TelemetryServerUrlManager instance;

    private TelemetryServerUrlManager(Context context) {
        // The application context is kept, so the singleton never holds on to an Activity.
        this.context = context.getApplicationContext();
        this.safeSP = SafeSP.getSP(SP_NAME);
    }

    /**
     * This uses double-checked locking on a volatile field. Only the first caller's context is
     * used, and later context arguments are ignored.
     */
    public static TelemetryServerUrlManager getInstance(Context context) {
        if (instance == null) {
            synchronized (TelemetryServerUrlManager.class) {
                if (instance == null) {
                    instance = new TelemetryServerUrlManager(context);
                }
            }
        }
        return instance;
    }

    @NonNull
    public String getAvailableServerUrl() {
        // Without a network, no probe is made and the default host is returned at once.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return DefaultDomain.host;
        }
        
        // Probe order is whatever order the stored set iterates in, not the list order given to
        // cacheServerUrls, because that method stores a HashSet.
        List<String> cachedUrls = getCachedServerUrls();
        String availableUrl = findFirstAvailableUrl(cachedUrls);
        
        if (!TextUtils.isEmpty(availableUrl)) {
            return availableUrl;
        }
        return DefaultDomain.host;
    }

    @Nullable
    private String findFirstAvailableUrl(List<String> urls) {
        for (String url : urls) {
            if (isUrlConnectable(url)) {
                return url;
            }
        }
        return "";
    }

    private boolean isUrlConnectable(String urlString) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = ConnectionFactory.openConnection(url);
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setInstanceFollowRedirects(true);
            
            int responseCode = connection.getResponseCode();
            // Any status from 200 to 399 counts as reachable. For example, 204 passes and 404 or
            // 503 fails. Any exception also counts as unreachable.
            return responseCode >= 200 && responseCode < 400;
        } catch (IOException e) {
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) {
                try {
                    // Errors from disconnect are swallowed, so cleanup cannot replace the result
                    // already chosen.
                    connection.disconnect();
                } catch (Exception e) {
                }
            }
        }
    }

    @NonNull
    public List<String> getCachedServerUrls() {
        if (safeSP == null) {
            return new ArrayList<>();
        }
        try {
            Set<String> urlSet = safeSP.getStringSet(KEY_SERVER_URLS, new HashSet<String>());
            return new ArrayList<>(urlSet);
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    public void cacheServerUrls(@Nullable List<String> urls) {
        if (safeSP == null) {
            return;
        }
        if (urls == null || urls.isEmpty()) {
            safeSP.remove(KEY_SERVER_URLS);
            return;
        }
        try {
            Set<String> urlSet = new HashSet<>();
            for (String url : urls) {
                if (!TextUtils.isEmpty(url) && isValidUrl(url)) {
                    urlSet.add(url);
                }
            }
            if (!urlSet.isEmpty()) {
                safeSP.putStringSet(KEY_SERVER_URLS, urlSet);
            }
        } catch (Exception e) {
        }
    }

    @NonNull
    public List<String> getCachedCountlyEvents() {
        if (safeSP == null) {
            return new ArrayList<>();
        }
        try {
            Set<String> eventSet = safeSP.getStringSet(KEY_COUNTLY_EVENTS, new HashSet<String>());
            return new ArrayList<>(eventSet);
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * A null list or an empty list clears the key. Null elements are stored as the string "null"
     * through String.valueOf, and repeated events are kept only once.
     */
    public void cacheCountlyEvents(@Nullable List<String> events) {
        if (safeSP == null) {
            return;
        }
        if (events == null || events.isEmpty()) {
            safeSP.remove(KEY_COUNTLY_EVENTS);
            return;
        }
        try {
            Set<String> eventSet = new HashSet<>();
            for (String event : events) {
                eventSet.add(String.valueOf(event));
            }
            safeSP.putStringSet(KEY_COUNTLY_EVENTS, eventSet);
        } catch (Exception e) {
        }
    }

    /**
     * When nothing is stored or the read fails, the count defaults to 1.
     */
    public int getCachedCountlyCount() {
        if (safeSP == null) {
            return 1;
        }
        try {
            return safeSP.getInt(KEY_COUNTLY_COUNT, 1);
        } catch (Exception e) {
            return 1;
        }
    }

    public void cacheCountlyCount(int count) {
        if (safeSP == null) {
            return;
        }
        try {
            safeSP.putInt(KEY_COUNTLY_COUNT, count);
        } catch (Exception e) {
        }
    }

    /**
     * When nothing is stored or the read fails, the flag defaults to true.
     */
    public boolean getCachedSdkStatusOpen() {
        if (safeSP == null) {
            return true;
        }
        try {
            return safeSP.getBoolean(KEY_SDK_STATUS_OPEN, true);
        } catch (Exception e) {
            return true;
        }
    }

    public void cacheSdkStatusOpen(boolean isOpen) {
        if (safeSP == null) {
            return;
        }
        try {
            safeSP.putBoolean(KEY_SDK_STATUS_OPEN, isOpen);
        } catch (Exception e) {
        }
    }

    @NonNull
    public String getCachedSessionId() {
        if (safeSP == null) {
            return "";
        }
        try {
            return safeSP.getString(KEY_SESSION_ID, "");
        } catch (Exception e) {
            return "";
        }
    }

    public void cacheSessionId(String sessionId) {
        if (safeSP == null) {
            return;
        }
        try {
            safeSP.putString(KEY_SESSION_ID, sessionId);
        } catch (Exception e) {
        }
    }

    private boolean isValidUrl(String urlString) {
        if (TextUtils.isEmpty(urlString)) {
            return false;
        }
        return urlString.startsWith("http://") || urlString.startsWith("https://");
    }
}
