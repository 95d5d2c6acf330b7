/*
 * Builds User-Agent strings that add an SDK tag either always or only for URLs containing a
 * keyword, depending on the remote "browser_ua_enable" setting. fetchUserAgent fills the cached ua
 * once from the WebView default or the http.agent property and trims it to a browser pattern,
 * while loadMonitorUrlsAsync fills the shared keyword list on an IO executor.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebSettings;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UserAgentHelper {
    /**
     * Volatile so a value written by fetchUserAgent on one thread is seen by buildUserAgent on
     * another.
     */
    public volatile String ua = "";

    /**
     * A synchronized list still needs an explicit lock while it is iterated, which
     * matchesMonitorUrl takes.
     */
    public static final List<String> kw = Collections.synchronizedList(new ArrayList<>());
    public static final String[] defKw = AppConfig.keywords().clone();
    /**
     * When this is null or its context has been collected, fetchUserAgent leaves ua empty on the
     * WebView path.
     */
    public WeakReference<Context> contextRef = null;

    public static final class Holder {
        public static final UserAgentHelper INSTANCE = new UserAgentHelper();
    }

    public static boolean matchesMonitorUrl(String url) {
        if (TextUtils.isEmpty(url)) return false;
        synchronized (kw) {
            for (int i = 0; i < kw.size(); i++) {
                if (url.contains(kw.get(i))) return true;
            }
        }
        return false;
    }

    /**
     * If loading the defaults throws, only the host of AppConfig.monitorUrl is added, and the
     * result is false.
     */
    private Boolean initMonitorUrls(Context context) {
        boolean updateSuccess = false;
        try {
            initMonitorUrlsDefault();
            updateSuccess = true;
        } catch (Exception e) {
            try {
                URI uri = new URI(AppConfig.monitorUrl);
                String frontendOrigin = uri.getHost();
                kw.add(frontendOrigin);
            } catch (Exception ignored) {
            }
        }

        return updateSuccess;
    }

    private void initMonitorUrlsDefault() {
        // The list is rebuilt from defKw each time, skipping empty entries.
        kw.clear();
        for (String defaultMonitorUrl : defKw) {
            if (!TextUtils.isEmpty(defaultMonitorUrl)) {
                kw.add(defaultMonitorUrl);
            }
        }
    }

    public String buildUserAgent(String url) {
        String finalUa;
        if (TextUtils.isEmpty(url)) return "";

        // The default here is -1, so a missing setting takes the else branch and always appends
        // the tag; fetchUserAgent uses 1 as its default instead.
        if (RemoteConfig.get("browser_ua_enable", Integer.class, -1) == 1) {

            // The tag is added only when the URL matches a keyword and a cached UA exists.
            if (matchesMonitorUrl(url) && !TextUtils.isEmpty(ua)) {
                finalUa = ua + " TapADNSdk/5.1.2.3";
                return finalUa;
            } else {
                return TextUtils.isEmpty(ua) ? "" : ua;
            }
        } else {
            // The tag is appended even when ua is empty, which yields the tag alone after a
            // leading space.
            finalUa = ua + " TapADNSdk/5.1.2.3";
            return finalUa;
        }
    }

    public void loadMonitorUrlsAsync(Context context) {
        AsyncUtils.CallbackTask<Boolean> asyncTask =
                new AsyncUtils.CallbackTask<>(() -> initMonitorUrls(context));
        InitCallback callback = new InitCallback();
        // The callback ignores both outcomes, so the result of the keyword load is not observed.
        asyncTask.start(AsyncUtils.ioExecutor, callback);
    }

    public static final class InitCallback implements AsyncUtils.ResultCallback<Boolean> {
        @Override
        public void onSuccess(Boolean updateSuccess) {
        }

        @Override
        public void onError(Exception e) {
        }
    }

    public void fetchUserAgent() {
        // The fetch runs only while ua is still empty, so the first non-empty value stays cached.
        if (ua == null || ua.length() <= 0) {
            try {
                if (RemoteConfig.get("browser_ua_enable", Integer.class, 1) == 1) {
                    if (contextRef != null) {
                        if (contextRef.get() != null) {
                            ua = WebSettings.getDefaultUserAgent(contextRef.get());
                        }
                    }
                } else {
                    ua = System.getProperty("http.agent");
                }
            } catch (Throwable t) {
                ua = System.getProperty("http.agent");
            }

            // Each match overwrites ua, so the last matching substring is kept; with no match, ua
            // is left as fetched.
            String regex = "^Mozilla/([0-9.]+) \\(([^;]+; )+[^)]+\\) AppleWebKit/([0-9.]+) "
                    + "\\(KHTML, like Gecko\\)" + " (Version/([0-9.]+) )?(Chrome|Safari|Firefox|Edge)/([0-9.]+)( Mobile Safari/([0-9.]+))?";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(ua);
            while (matcher.find()) {
                ua = matcher.group();
            }
        }
    }
}
