/*
 * Hosts a playable ad page in a WebView and turns the page's script calls and its load completion
 * into listener callbacks. Three listeners live in fields that the setters replace and release
 * clears. The page client and the script bridge read those fields only when an event arrives, so a
 * listener set after loading still hears later events.
 */
package com.tapsdk.tapad.internal.ui.views.playable;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tapsdk.tapad.AdLifecycleListener;

/**
 * The WebView of a playable (MRAID) ad. The page reports through the {@code playable} script
 * interface; the listener set by setGameLifeCircleInterface hears game end (onStart), installed
 * (onResume), render failed (onPause) and page finished (onDestroy), as DirichletViewManager's
 * PlayableBinding reads them.
 */
public class MRAIDWebView extends WebView {
    private AdLifecycleListener lifecycleListener;
    private Runnable pageFinishedListener;
    private MuteListener muteListener;
    public String playableTrackingRenderType = "";

    public interface MuteListener {
        void onMuteChanged(boolean isMuted);
    }

    public MRAIDWebView(Context context) {
        super(context);
        // Scripts must run for the page to reach the playable bridge at all.
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Each listener field is read once into a local, so a release between the null
                // check and the call cannot turn it null mid-use; the page-finished runnable runs
                // before the lifecycle listener's onDestroy.
                Runnable r = pageFinishedListener;
                if (r != null) r.run();
                AdLifecycleListener l = lifecycleListener;
                if (l != null) l.onDestroy();
            }
        });
        // The page calls these methods through the global name playable, so the name here and the
        // page's scripts must match.
        addJavascriptInterface(new Bridge(), "playable");
    }

    public void setGameLifeCircleInterface(AdLifecycleListener listener) {
        lifecycleListener = listener;
    }

    public void setOnPageFinishedListener(Runnable listener) {
        pageFinishedListener = listener;
    }

    public void setMuteListener(MuteListener listener) {
        muteListener = listener;
    }

    public void setPlayableTrackingRenderType(String type) {
        playableTrackingRenderType = type;
    }

    /**
     * Listeners are cleared before destroy, so a bridge call or page event that still arrives
     * finds nothing to call.
     */
    public void release() {
        lifecycleListener = null;
        pageFinishedListener = null;
        muteListener = null;
        destroy();
    }

    private final class Bridge {
        @JavascriptInterface
        public void gameEnd() {
            AdLifecycleListener l = lifecycleListener;
            if (l != null) l.onStart();
        }

        @JavascriptInterface
        public void installed() {
            AdLifecycleListener l = lifecycleListener;
            if (l != null) l.onResume();
        }

        @JavascriptInterface
        public void renderFailed() {
            AdLifecycleListener l = lifecycleListener;
            if (l != null) l.onPause();
        }

        @JavascriptInterface
        public void muteChanged(boolean muted) {
            MuteListener l = muteListener;
            // Script-interface methods are called on a WebView thread rather than the UI thread,
            // so the mute callback is posted to this view's thread and may touch views there.
            if (l != null) post(() -> l.onMuteChanged(muted));
        }
    }
}
