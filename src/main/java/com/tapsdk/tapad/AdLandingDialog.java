/*
 * Shows an ad landing page in a full-screen, frameless dialog that holds a title bar with back and
 * close icons, a thin progress bar and a WebView. Arguments are read in onCreate, the views are
 * built in onCreateView, the page is loaded in onViewCreated with optional extra headers, and the
 * window is restyled in onStart. Every navigation goes through handleUrl, which pings the monitor
 * URLs, keeps http(s) pages inside the WebView and launches any other scheme as an external intent
 * while DownloadTracker follows it. Downloads go to a BrowserBridge, and the landing load, view
 * duration and dismissal interaction reports are each guarded by their own flag.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.model.entities.DynamicHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * 应用内浏览器
 */
public final class AdLandingDialog extends DialogFragment {

    /**
     * Landing address from the "url" argument; when it stays empty, onViewCreated loads nothing
     * and the start times stay 0.
     */
    public String url = "";
    public String requestId = "";
    public String trackId = "";
    /**
     * Stays -1 without a "session_id" argument; handleUrl and reportInteraction only fire runtime
     * events when it is positive.
     */
    public int sessionId = -1;
    /**
     * Both this and surfaceId must be positive for the runtime event calls that take instance and
     * surface ids; otherwise the shorter overload is used.
     */
    public int instanceId = -1;
    public int surfaceId = -1;

    public String packageName = "";
    public String appName = "";
    public String apkMd5 = "";
    public long apkSize = -1;
    public int apkVerifyType = -1;
    /**
     * Filled from "inner_browser_monitor_urls" in onCreate; handleUrl pings every entry, and the
     * same list object is passed to BrowserBridge.
     */
    public final ArrayList<String> monitorUrls = new ArrayList<>();
    public final ArrayList<DynamicHeader> landingHeaders = new ArrayList<>();
    public AdType adType;
    /**
     * Master switch read by isTrackable; while false, no AdTracker call in this class is made.
     */
    public boolean trackLanding;

    public WebView webView;
    public ProgressBar progressBar;
    public ImageView backButton;
    public ImageView closeButton;
    public BrowserBridge browserBridge;

    /**
     * Set in onViewCreated and used for both the view duration and the dismissal interaction; 0
     * makes both durations report 0.
     */
    public long startTime;
    public long loadStartTime;
    /**
     * Each of these three flags is set before its report is sent, so repeated callbacks do not
     * send the same report again.
     */
    public boolean loadReported;
    public boolean durationReported;
    public boolean exposureReported;

    /**
     * Rounds to the nearest pixel: 3dp at density 1.5 gives 4.5 + 0.5 = 5px. It needs an attached
     * activity, since it reads the activity's display metrics.
     */
    public int dpToPx(int dp) {
        float density = getActivity().getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    private void onCloseClick(View v) {
        dismiss();
    }

    /**
     * Steps back through the WebView history first and only closes the dialog once there is
     * nothing to go back to.
     */
    private void onBackClick(View v) {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            dismiss();
        }
    }

    private void onDownloadStart(
            String url,
            String userAgent,
            String contentDisposition,
            String mimeType,
            long contentLength
    ) {
        // After onDestroyView clears the bridge, download requests are silently dropped.
        if (browserBridge != null) {
            browserBridge.beginTask(
                    url, userAgent, contentDisposition, mimeType, contentLength);
        }
    }

    /**
     * about:blank is excluded because the error handlers load it, so its page-finished callback
     * must not count as the landing load.
     */
    public boolean isTrackable(String url) {
        return trackLanding
                && !TextUtils.isEmpty(requestId)
                && !TextUtils.isEmpty(trackId)
                && !TextUtils.isEmpty(url)
                && !"about:blank".equals(url);
    }

    /**
     * Returns false only for a null or empty URL, letting the WebView handle it; every other URL
     * is taken over here and returns true.
     */
    public boolean handleUrl(WebView view, String url) {
        if (url == null || url.length() == 0) {
            return false;
        }

        // 唤起微信则记为唤起
        if (url.startsWith("weixin") && sessionId > 0) {
            DirichletRuntime runtime = DirichletRuntime.getInstance();
            // Both ids must be positive to use the overload that targets an instance and surface;
            // otherwise only the session is passed.
            if (instanceId > 0 && surfaceId > 0) {
                runtime.triggerInteractionEvent(
                        instanceId,
                        surfaceId,
                        3,
                        sessionId,
                        2
                );
            } else {
                runtime.triggerInteractionEvent(
                        3,
                        sessionId,
                        2
                );
            }
        }

        // 监测上报
        if (!monitorUrls.isEmpty() && !TextUtils.isEmpty(url)) {
            String openType;
            if (url.startsWith("https://") || url.startsWith("http://")) {
                openType = String.valueOf(3);
            } else if (url.startsWith("weixin")) {
                openType = String.valueOf(4);
            } else {
                openType = String.valueOf(2);
            }

            Map<String, String> vars = new HashMap<>();
            vars.put("timestamp", String.valueOf(System.currentTimeMillis()));
            vars.put("inner_browser_action_url", url);
            vars.put("interaction_type", openType);
            InteractionTracker.trackAll(monitorUrls, vars, null);
        }

        // http/https：在 WebView 内加载
        if (url.startsWith("https://") || url.startsWith("http://")) {
            // Returning true after loading here stops the WebView from also loading the URL
            // itself; these loads carry no landing headers.
            view.loadUrl(url);
            return true;
        }

        // deeplink：外拉
        Activity activity = getActivity();
        // With no live activity the URL is still consumed, so the WebView never tries to render a
        // non-web scheme.
        if (activity == null || activity.isDestroyed()) {
            return true;
        }

        // The deeplink result is reported before launching, and the attempt is reported after the
        // launch succeeds.
        if (isTrackable(url)) {
            try {
                AdTracker.getInstance().trackDeeplinkResult(requestId, trackId, url);
            } catch (Throwable ignored) {
            }
        }

        DownloadTracker tracker = DownloadTracker.getInstance();
        // The shared tracker's session state is cleared before a new nonce is taken; that nonce
        // ties the later endTracking or markTrackingReady call to this launch.
        tracker.sessionTracker.clear();
        long nonce = tracker.beginTracking(requestId, trackId, url);

        try {
            // The URL is parsed as an intent: URI, and the browsable category plus the nulled
            // component and selector limit it to activities that accept browsable links rather
            // than any target named inside the URI.
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
            );
            activity.startActivity(intent);
        } catch (Exception e) {
            try {
                // Reached when parsing or starting the intent throws; a plain ACTION_VIEW of the
                // raw URI is tried instead.
                Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(fallbackIntent);
            } catch (Exception e2) {
                // When both launches fail, tracking for this nonce is ended and no attempt is
                // reported, but the URL is still consumed.
                tracker.endTracking(nonce);
                return true;
            }
        }

        // Only reached after one of the launches returned without throwing.
        tracker.markTrackingReady(nonce);

        if (isTrackable(url)) {
            try {
                AdTracker.getInstance().trackDeeplinkAttempt(requestId, trackId, url);
            } catch (Throwable ignored) {
            }
        }

        return true;
    }

    private void reportInteraction() {
        // The flag is set before the event is sent, so a second dismissal does not repeat it.
        if (sessionId <= 0) return;
        if (exposureReported) return;
        exposureReported = true;

        // Example: startTime 10000 and now 12500 give 2500 ms; an unset startTime gives 0, and a
        // clock moving backwards is clamped to 0.
        long durationMs = startTime > 0L ? Math.max(0L, System.currentTimeMillis() - startTime) : 0L;
        // Narrowed for the int event argument, saturating at Integer.MAX_VALUE instead of wrapping
        // to a negative value.
        int durationMsInt = durationMs > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) durationMs;

        DirichletRuntime runtime = DirichletRuntime.getInstance();
        if (instanceId > 0 && surfaceId > 0) {
            runtime.triggerInteractionEvent(
                    instanceId,
                    surfaceId,
                    4,
                    sessionId,
                    durationMsInt
            );
        } else {
            runtime.triggerInteractionEvent(
                    4,
                    sessionId,
                    durationMsInt
            );
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Frameless full-screen dialog style, so the views built in onCreateView fill the window.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_NoActionBar);

        Bundle args = getArguments();
        // Without arguments every field keeps its default, so url stays empty and no page loads.
        if (args != null) {
            url = args.getString("url", "");
            requestId = args.getString("request_id", "");
            trackId = args.getString("track_id", "");
            packageName = args.getString("package_name", "");
            appName = args.getString("app_name", "");
            apkMd5 = args.getString("apk_md5", "");
            apkSize = args.getLong("apk_size", -1);
            apkVerifyType = args.getInt("apk_verify_type", -1);
            trackLanding = args.getBoolean("track_landing", false);
            sessionId = args.getInt("session_id", -1);
            instanceId = args.getInt("instance_id", -1);
            surfaceId = args.getInt("surface_id", -1);

            ArrayList<DynamicHeader> headers = args.getParcelableArrayList("landing_headers");
            // The lists are replaced only when the argument is present; otherwise their current
            // contents are kept.
            if (headers != null) {
                landingHeaders.clear();
                landingHeaders.addAll(headers);
            }

            ArrayList<String> monitorList = args.getStringArrayList("inner_browser_monitor_urls");
            if (monitorList != null) {
                monitorUrls.clear();
                monitorUrls.addAll(monitorList);
            }

            String adTypeStr = args.getString("ad_type", "");
            if (!TextUtils.isEmpty(adTypeStr)) {
                // An unknown name leaves adType null instead of crashing; an empty string leaves
                // the field as it was.
                try {
                    adType = AdType.valueOf(adTypeStr);
                } catch (IllegalArgumentException ignored) {
                    adType = null;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The hierarchy is a FrameLayout root holding a vertical LinearLayout with a 48dp title
        // bar, a 3dp progress bar and the WebView.
        FrameLayout rootLayout = new FrameLayout(getActivity());
        rootLayout.setBackgroundColor(Color.WHITE);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        LinearLayout contentLayout = new LinearLayout(getActivity());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setBackgroundColor(Color.WHITE);
        contentLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        RelativeLayout titleLayout = new RelativeLayout(getActivity());
        titleLayout.setBackgroundColor(Color.WHITE);
        titleLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(48)
        ));

        backButton = new ImageView(getActivity());
        backButton.setImageResource(R.drawable.tapad_dirichlet_ic_back);
        backButton.setScaleType(ImageView.ScaleType.CENTER);
        backButton.setPadding(dpToPx(10), 0, dpToPx(20), 0);
        backButton.setOnClickListener(this::onBackClick);

        RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(
                dpToPx(60),
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        backParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backButton.setLayoutParams(backParams);
        titleLayout.addView(backButton);

        closeButton = new ImageView(getActivity());
        closeButton.setImageResource(R.drawable.tapad_dirichlet_ic_close);
        closeButton.setScaleType(ImageView.ScaleType.CENTER);
        closeButton.setPadding(dpToPx(20), 0, dpToPx(10), 0);
        closeButton.setOnClickListener(this::onCloseClick);

        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
                dpToPx(60),
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeButton.setLayoutParams(closeParams);
        titleLayout.addView(closeButton);

        View bottomLine = new View(getActivity());
        bottomLine.setBackgroundColor(Color.parseColor("#EBEFF0"));
        RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (1.5f * getActivity().getResources().getDisplayMetrics().density)
        );
        lineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomLine.setLayoutParams(lineParams);
        titleLayout.addView(bottomLine);

        contentLayout.addView(titleLayout);

        progressBar = new ProgressBar(
                getActivity(),
                null,
                android.R.attr.progressBarStyleHorizontal
        );
        progressBar.setMax(100);
        progressBar.setProgress(0);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(3)
        );
        progressBar.setLayoutParams(progressParams);
        contentLayout.addView(progressBar);

        webView = new WebView(getActivity());
        LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0
        );
        // Height 0 with weight 1 makes the WebView take all the height left below the title and
        // progress bars.
        webViewParams.weight = 1;
        webView.setLayoutParams(webViewParams);
        webView.setBackgroundColor(Color.WHITE);

        // WebView settings
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowContentAccess(true);
        // File URLs are off, while content-provider URLs stay allowed by the line above.
        webSettings.setAllowFileAccess(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Compatibility mode lets an https page load some http subresources instead of blocking
        // them all.
        webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        // Remove the accessibility JavaScript bridges.
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Older error callback: any reported error replaces the page with about:blank.
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (webView != null) {
                    webView.loadUrl("about:blank");
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A null request leaves target null, so handleUrl returns false and the WebView
                // proceeds normally.
                String target = null;
                if (request != null) {
                    android.net.Uri uri = request.getUrl();
                    target = uri != null ? uri.toString() : null;
                }
                return handleUrl(view, target);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Errors from images, scripts and other subresources are ignored; only a
                // main-frame failure blanks the page.
                if (request != null && !request.isForMainFrame()) {
                    return;
                }

                if (error != null) {
                    String msg = String.valueOf(error.getDescription());
                    int code = error.getErrorCode();
                }
                if (webView != null) {
                    webView.loadUrl("about:blank");
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);

                // As with load errors, only a failing main-frame response replaces the page.
                if (request != null && !request.isForMainFrame()) {
                    return;
                }

                if (errorResponse != null) {
                    int statusCode = errorResponse.getStatusCode();
                }

                if (webView != null) {
                    webView.loadUrl("about:blank");
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // about:blank, reached through the error handlers, never counts as the landing
                // load.
                if (!isTrackable(url) || loadReported) {
                    return;
                }
                loadReported = true;
                // Measured from loadStartTime, which onViewCreated sets equal to startTime.
                long duration = loadStartTime > 0 ? Math.max(0L, System.currentTimeMillis() - loadStartTime) : 0L;
                try {
                    AdTracker.getInstance().trackLandingLoad(requestId, trackId, url, duration);
                } catch (Throwable ignored) {
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default handler cancels the request, and the page is then cleared to
                // about:blank.
                super.onReceivedSslError(view, handler, error);
                String msg = Objects.toString(error);

                if (webView != null) {
                    webView.loadUrl("about:blank");
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (progressBar != null) {
                    progressBar.setProgress(newProgress);
                    // The bar hides once progress reaches 100 and reappears when the next load
                    // starts below that.
                    progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
                }
            }
        });

        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                onDownloadStart(url, userAgent, contentDisposition, mimeType, contentLength));

        contentLayout.addView(webView);
        rootLayout.addView(contentLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // Built from the values parsed in onCreate, so arguments must be read before the view is
        // created.
        browserBridge = new BrowserBridge(
                getActivity(),
                rootLayout,
                monitorUrls,
                requestId,
                trackId,
                adType,
                packageName,
                appName,
                apkMd5,
                apkSize,
                apkVerifyType
        );

        return rootLayout;
    }

    @Override
    public void onDestroyView() {
        // Reported with the initial landing url rather than the page shown at close, before the
        // WebView is torn down.
        if (isTrackable(url) && !durationReported) {
            durationReported = true;
            long durationMs = startTime > 0 ? Math.max(0L, System.currentTimeMillis() - startTime) : 0L;
            try {
                AdTracker.getInstance().trackLandingView(durationMs, requestId, trackId, url);
            } catch (Throwable ignored) {
            }
        }

        if (browserBridge != null) {
            browserBridge.release();
            browserBridge = null;
        }

        if (webView != null) {
            // Loading is stopped before destroy, and the field is nulled so later callbacks that
            // check it do nothing.
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Posted to the main looper, so the interaction report runs after the current dismiss
        // handling returns.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(this::reportInteraction);
    }

    @Override
    public void onStart() {
        super.onStart();
        Activity activity = getActivity();
        Dialog dialog = getDialog();

        // Window setup is skipped while the activity is gone or the dialog has no window yet.
        if (activity != null && !activity.isDestroyed() && dialog != null && dialog.getWindow() != null) {
            Window window = dialog.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();

            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // On Android 9 and later, the content may extend into the display cutout on short
                // edges.
                layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }

            window.setAttributes(layoutParams);
            window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            window.getDecorView().setBackgroundColor(Color.WHITE);
            // The fullscreen and translucent-status flags are cleared so a solid black status bar
            // is drawn above the content.
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);

            WindowUtils.setStatusBarColor(activity, 0xFF000000);

            // Android 11 and later use the insets controller to show the status bar; older
            // versions clear the fullscreen visibility flags instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.setDecorFitsSystemWindows(true);
                WindowInsetsController controller = window.getInsetsController();
                if (controller != null) {
                    controller.show(WindowInsets.Type.statusBars());
                }
            } else {
                View decorView = window.getDecorView();
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~(
                        View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                ));
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both start times share one value, so load time and view time are measured from the same
        // moment.
        if (!TextUtils.isEmpty(url)) {
            startTime = System.currentTimeMillis();
            loadStartTime = startTime;
            HashMap<String, String> headerMap = HeaderUtils.toHeaderMap(landingHeaders);
            // The headers overload is used only when there are landing headers to send.
            if (headerMap.isEmpty()) {
                webView.loadUrl(url);
            } else {
                webView.loadUrl(url, headerMap);
            }
        }
    }
}
