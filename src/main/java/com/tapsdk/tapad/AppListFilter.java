package com.tapsdk.tapad;

import android.content.Context;
import android.content.pm.PackageManager;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Which of the packages the ad server asks about ("app_allow_list", a JSON array parameter) are
 * installed and launchable; sent as installed_apps when the media allows the app list.
 */
public final class AppListFilter {
    public static final class Holder {
        public static final AppListFilter INSTANCE = new AppListFilter();
    }

    public static final class AppListFilterHolder {
        public static final AppListFilter INSTANCE = Holder.INSTANCE;
    }

    /** The packages asked about. */
    public static final ArrayList<String> items = new ArrayList<>();
    /** Those of them found installed and launchable. */
    public final List<String> appList = new CopyOnWriteArrayList<>();

    /** Re-reads the asked-about packages and checks each; nothing when disabled. done may be null. */
    public void refresh(boolean enabled, Runnable done) {
        Context context = AppContextHolder.appContext;
        if (!enabled || context == null) return;
        AsyncUtils.executeIo(() -> {
            List<String> wanted = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(RemoteConfig.get("app_allow_list", String.class, "[]"));
                for (int i = 0; i < array.length(); i++) wanted.add(array.getString(i));
            } catch (Exception ignored) {
            }
            PackageManager pm = context.getPackageManager();
            List<String> found = new ArrayList<>();
            for (String pkg : wanted) {
                if (pm.getLaunchIntentForPackage(pkg) != null) found.add(pkg);
            }
            synchronized (items) {
                items.clear();
                items.addAll(wanted);
            }
            appList.clear();
            appList.addAll(found);
            if (done != null) done.run();
        });
    }

    public void onPackageInstalled(String packageName) {
        synchronized (items) {
            if (packageName != null && items.contains(packageName) && !appList.contains(packageName)) appList.add(packageName);
        }
    }

    /** An app that could not be opened no longer counts as installed. */
    public void markNotLaunchable(String packageName) {
        appList.remove(packageName);
    }
}
