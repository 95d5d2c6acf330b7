/*
 * Listens to an ad web view shown in a dialog and acts on two of its events. A scheme URL starting
 * with "weixin" fires the ad's deeplink monitor URLs and queues a tracking event. Reaching a close
 * URL equal to the target URL of a type-2 interaction opens that URL and dismisses the dialog.
 * Page start and page finish are ignored.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.text.TextUtils;

import com.tapsdk.tapad.internal.ui.views.web.ADWebView;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.InteractionInfo;

import java.util.HashMap;
import java.util.Map;

public final class InteractionWebCallback implements ADWebView.WebViewListener {
    public final InteractionInfo interactionInfo;
    public final Activity activity;

    public final com.tapsdk.tapad.internal.ui.views.web.WebDialogFragment dialog;

    public InteractionWebCallback(InteractionInfo interactionInfo, Activity activity, com.tapsdk.tapad.internal.ui.views.web.WebDialogFragment dialog, AdInfo adInfo) {
        this.interactionInfo = interactionInfo;
        this.activity = activity;
        this.dialog = dialog;
        this.adInfo = adInfo;
    }

    public final AdInfo adInfo;

    @Override
    public final void onPageStarted(String url) {

    }

    @Override
    public final void onPageFinished() {

    }

    @Override
    public final void onSchemeIntercepted(String schemeUrl) {
        if (!TextUtils.isEmpty(schemeUrl)) {
            // Nothing is tracked unless the ad has at least one deeplink monitor URL. open_mode is
            // sent as the string "2".
            if (schemeUrl.startsWith("weixin") && this.adInfo != null && this.adInfo.openDeeplinkMonitorUrls != null && this.adInfo.openDeeplinkMonitorUrls.size() > 0) {
                HashMap params = new HashMap();
                params.put("open_mode", String.valueOf(2));
                InteractionTracker.trackAll(this.adInfo.openDeeplinkMonitorUrls, params, this.adInfo.getOpenDeepLinkMonitorHeaderListWrapper());
                String trackBackContent = adInfo != null && adInfo.trackBackData != null ? adInfo.trackBackData.content : null;
                String trackId = adInfo != null ? adInfo.trackId : null;
                AdTracker tracker = AdTracker.getInstance();
                // The event is queued only when the tracker reports it is initialized. Any
                // exception while building or queueing it is swallowed, so the web view flow
                // carries on.
                if (tracker.initialized) {
                    try {
                        tracker.enqueueEvent("ab4dbc55", (Map) new ParamBuilder().trackBackData(trackBackContent).trackId(trackId).put("launch_duration", null).put("open_mini_program_mode", "SCHEME_URL").putAll((Map) null).build());
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    @Override
    public final void onCloseUrlReached(String closeUrl) {
        // TextUtils.equals treats two nulls as equal, so a null target URL also matches a null
        // close URL.
        if (interactionInfo.interactionType == 2 && TextUtils.equals(interactionInfo.targetUrl, closeUrl)) {
            AdActionHandler.openUrl(activity, interactionInfo.targetUrl);
            // dismissAllowingStateLoss avoids the exception a plain dismiss throws once the
            // activity has saved its state.
            dialog.dismissAllowingStateLoss();
        }
    }
}
