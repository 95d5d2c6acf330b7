package com.tapsdk.tapad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.internal.runtime.plugin.stub.BaseAdActivity;
import com.tapsdk.tapad.model.entities.InteractionInfo;

import org.json.JSONObject;

/**
 * Opens an ad's landing page (the target URL of its button, else of its view area): on an
 * activity in the SDK's landing dialog (AdLandingDialog, whose download links fetch the ad's app),
 * elsewhere in the browser; false when the ad has none or nothing can show it.
 */
public final class AdLandingLauncher {
    public static boolean open(Context context, boolean fromButton, AdInfo adInfo, InstallAdController controller) {
        if (context == null || adInfo == null) return false;
        InteractionInfo info = adInfo.btnInteractionInfo != null && !TextUtils.isEmpty(adInfo.btnInteractionInfo.targetUrl)
                ? adInfo.btnInteractionInfo : adInfo.viewInteractionInfo;
        if (info == null || TextUtils.isEmpty(info.targetUrl)) return false;
        if (context instanceof Activity && showLanding((Activity) context, info.targetUrl, adInfo)) return true;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.targetUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (intent.resolveActivity(context.getPackageManager()) == null) return false;
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The page in AdLandingDialog over the activity, for the ad (its download links fetch the ad's app); false when it can't show. */
    private static boolean showLanding(Activity activity, String url, AdInfo adInfo) {
        try {
            JSONObject json = new JSONObject().put("url", url).put("trackId", adInfo.trackId);
            if (adInfo.trackBackData != null) json.put("requestId", adInfo.trackBackData.requestId);
            if (adInfo.appInfo != null) {
                json.put("packageName", adInfo.appInfo.packageName).put("appName", adInfo.appInfo.appName).put("apkSize", adInfo.appInfo.apkSize);
            }
            BaseAdActivity.createBrowserFragment(json, null, -1, -1).show(activity.getFragmentManager(), "landing");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Opens one of the ad's pages (privacy, permissions, function description) as open does a landing page. */
    public static boolean openUrl(Context context, String url, AdInfo adInfo) {
        if (context == null || TextUtils.isEmpty(url)) return false;
        if (context instanceof Activity && adInfo != null && showLanding((Activity) context, url, adInfo)) return true;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
