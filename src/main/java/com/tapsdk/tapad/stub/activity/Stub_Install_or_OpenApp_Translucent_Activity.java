/*
 * Opened through createIntent, which packs the APK path, the ad's tracking params as JSON text and
 * the ad type's name into extras. onCreate reads them back, registers the pending install with
 * PendingInstallTracker, then starts the system installer on the file. Any failure while parsing
 * or starting is swallowed, and the screen finishes in every case.
 */
package com.tapsdk.tapad.stub.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.tapsdk.tapad.AdTrackParams;
import com.tapsdk.tapad.AdType;
import com.tapsdk.tapad.PendingInstallTracker;

import java.io.File;

/**
 * A see-through screen that hands a downloaded APK to the system installer, remembering the ad it
 * came from so the install can be reported, then closes.
 */
public class Stub_Install_or_OpenApp_Translucent_Activity extends Activity {
    /**
     * The tracking params and the ad type are optional extras; only the APK path is always
     * written.
     */
    public static Intent createIntent(Context context, File apkFile, AdTrackParams params, AdType adType) {
        Intent intent = new Intent(context, Stub_Install_or_OpenApp_Translucent_Activity.class);
        intent.putExtra("apk_path", apkFile.getAbsolutePath());
        if (params != null) intent.putExtra("track_params", params.toJson().toString());
        if (adType != null) intent.putExtra("ad_type", adType.name());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("apk_path");
        String params = getIntent().getStringExtra("track_params");
        try {
            String typeName = getIntent().getStringExtra("ad_type");
            // A type name that matches no AdType makes valueOf throw; the catch swallows it, so
            // neither tracking nor the installer runs.
            AdType adType = typeName == null ? null : AdType.valueOf(typeName);
            AdTrackParams trackParams = params == null ? null : AdTrackParams.fromJson(new org.json.JSONObject(params), null, null);
            if (trackParams != null && path != null) {
                // Tracking is registered before the installer starts and needs both the params and
                // the path; the file's current length in bytes is passed along.
                PendingInstallTracker.getInstance().trackPendingInstall(new File(path).length(), adType, trackParams, trackParams.packageName, false);
            }
            if (path != null) {
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
                // Grants the installer read access to the file the data URI points to.
                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(install);
            }
        } catch (Exception ignored) {
        }
        finish();
    }
}
