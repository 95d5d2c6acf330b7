/*
 * Collects the host app's version name, package name, process name, installing store and package
 * source into one process-wide instance. It turns that data into a DirichletSdk.AppObject message
 * or into tracking map entries. Construction first restores the installer fields and version from
 * SharedPreferences, then reads the package and process names from AppContextHolder.appContext. It
 * then hands initAppInfo to ThreadManager.syncExecute, which refreshes the installer fields and
 * version and writes them back. Until initAppInfo has run, those fields hold cached values, or
 * empty strings and 0 on a first run.
 */
package com.tapsdk.tapad.group.http.infos;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.config.DirichletSdkImpl;
import com.tapsdk.tapad.group.config.ThreadManager;
import com.tapsdk.tapad.group.entities.DirichletSdk;
import com.tapsdk.tapad.group.utils.DeviceInfoUtil;
import com.tapsdk.tapad.group.utils.KeyHelper;
import com.tapsdk.tapad.AppContextHolder;

import java.util.Map;

/**
 * 客户端App信息类
 */
public class AppInfo {
    /**
     * Same file name as DeviceInfo's SP_NAME, so both classes keep their keys in one preferences
     * file; the appInfo_ and deviceInfo_ prefixes keep the keys apart.
     */
    private static final String SP_NAME = "dirichlet_device_http_infos_cache";

    private static final String KEY_INITIATING_PACKAGE_NAME = "appInfo_initiatingPackageName";
    private static final String KEY_PACKAGE_SOURCE = "appInfo_packageSource";
    private static final String KEY_APP_VERSION = "appInfo_appVersion";

    /**
     * 应用版本名
     */
    String appVersion = "";
    /**
     * 包名
     */
    String packageName = "";
    /**
     * 进程名
     */
    String processName = "";
    /**
     * from Android 11.0 (API level 30)
     * The App Store that initiated the installation.
     */
    String initiatingPackageName = "";
    /**
     * Constants representing where the installer package originated from.
     * Android 13 API-33
     */
    int packageSource = 0;

    /**
     * Built lazily by newInstance; the constructor does all loading, so later calls just return
     * this same object.
     */
    private static volatile AppInfo appInfo;

    public static synchronized AppInfo newInstance() {
        if (appInfo == null) {
            synchronized (AppInfo.class) {
                if (appInfo == null) {
                    appInfo = new AppInfo();
                }
            }
        }
        return appInfo;
    }

    private AppInfo() {
        // Runs before the live reads so that fresh values from initAppInfo overwrite cached ones,
        // not the other way round.
        loadFromCache();
        try {
            // A failure here leaves packageName and processName at their empty-string defaults.
            this.packageName = DeviceInfoUtil.getPackageName(AppContextHolder.appContext);
            String processName = AppContextHolder.appContext.getApplicationInfo().processName;
            this.processName = processName != null ? processName : "";
        } catch (Exception ignore) {
        }

        // initAppInfo looks up installer info by packageName, so it is queued only after
        // packageName is set above.
        ThreadManager.syncExecute(this::initAppInfo);
    }

    private void initAppInfo() {
        this.appVersion = DeviceInfoUtil.getVersionName(AppContextHolder.appContext);
        PackageManager packageManager = AppContextHolder.appContext.getPackageManager();
        try {
            // API 30 and later use getInstallSourceInfo; older versions fall back to
            // getInstallerPackageName, and packageSource keeps its cached value or 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                String initiatingPackageName = packageManager.getInstallSourceInfo(packageName).getInitiatingPackageName();
                this.initiatingPackageName = initiatingPackageName != null ? initiatingPackageName : "";

                // getPackageSource needs API 33, so on API 31 or 32 packageSource keeps whatever
                // loadFromCache restored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    this.packageSource = packageManager.getInstallSourceInfo(packageName).getPackageSource();
                }
            } else {
                String installerPackageName = packageManager.getInstallerPackageName(packageName);
                this.initiatingPackageName = installerPackageName != null ? installerPackageName : "";
            }
        } catch (Exception ignore) {
        }
        // Called even after the lookup threw, so the cache then receives whatever the fields hold,
        // cached or partly refreshed.
        saveToCache();
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getProcessName() {
        return processName;
    }

    /**
     * Adds only the installer and process fields to the caller's map; entries already under these
     * keys are replaced.
     */
    public void recordTrackingInitMap(Map<String, Object> initMap) {
        initMap.put("initiating_package_name", initiatingPackageName);
        initMap.put("package_source", packageSource);
        initMap.put("process_name", processName);
    }

    /**
     * Absent keys give empty strings and 0; any exception leaves the field initializers' values in
     * place.
     */
    private void loadFromCache() {
        try {
            SharedPreferences sp = AppContextHolder.appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            this.initiatingPackageName = sp.getString(KEY_INITIATING_PACKAGE_NAME, "");
            this.packageSource = sp.getInt(KEY_PACKAGE_SOURCE, 0);
            this.appVersion = sp.getString(KEY_APP_VERSION, "");
        } catch (Exception ignore) {
        }
    }

    private void saveToCache() {
        try {
            SharedPreferences.Editor editor = AppContextHolder.appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit();
            editor.putString(KEY_INITIATING_PACKAGE_NAME, initiatingPackageName);
            editor.putInt(KEY_PACKAGE_SOURCE, packageSource);
            editor.putString(KEY_APP_VERSION, appVersion);
            editor.apply();
        } catch (Exception ignore) {
        }
    }

    /**
     * Each string is replaced by an empty string when null before it reaches the builder. The
     * SHA-1 is asked of KeyHelper on every call. The channel is set only when a DirichletAdConfig
     * exists and is otherwise left unset.
     */
    public DirichletSdk.AppObject toProto() {
        DirichletAdConfig config = DirichletSdkImpl.getInstance().getDirichletAdConfig();
        String sha1 = KeyHelper.getSHA1(AppContextHolder.appContext);

        DirichletSdk.AppObject.Builder builder = DirichletSdk.AppObject.newBuilder();
        builder.setAppVersion(appVersion != null ? appVersion : "")
                .setPackageName(packageName != null ? packageName : "")
                .setInitiatingPackageName(initiatingPackageName != null ? initiatingPackageName : "")
                .setPackageSource(packageSource)
                .setProcessName(processName != null ? processName : "")
                .setSha1(sha1 != null ? sha1 : "");
        if (config != null) {
            String channel = config.gameChannel;
            builder.setChannel(channel != null ? channel : "");
        }
        return builder.build();
    }
}
