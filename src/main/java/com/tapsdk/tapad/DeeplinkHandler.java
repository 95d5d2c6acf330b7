/*
 * Builds a VIEW intent from the deep link, checks that some activity resolves it, then starts it.
 * A null context or info, an empty link, no resolver or any exception all give false.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.InteractionInfo;

/** Opens an ad's deep link (in the given package when one is named); false when nothing handles it. */
public final class DeeplinkHandler {
    public static boolean tryOpen(Context context, InteractionInfo info, AdInfo adInfo, String packageName) {
        if (context == null || info == null || TextUtils.isEmpty(info.deepLink)) return false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.deepLink));
            // With a package set, only that package's activities can resolve, so an app that is
            // not installed gives false.
            if (!TextUtils.isEmpty(packageName)) intent.setPackage(packageName);
            // Needed because the context may not be an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (intent.resolveActivity(context.getPackageManager()) == null) return false;
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
