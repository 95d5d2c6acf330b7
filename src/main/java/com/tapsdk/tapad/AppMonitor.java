package com.tapsdk.tapad;

import android.content.Context;

/** Started by init: checks the app list the ad server asks about, when the media allows it. */
public final class AppMonitor {
    private static final AppMonitor INSTANCE = new AppMonitor();

    public static AppMonitor getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        TapAdConfig config = TapAdManager.get().tapAdConfig;
        TapAdCustomController controller = config == null ? null : config.mCustomController;
        AppListFilter.Holder.INSTANCE.refresh(controller == null || controller.alist(), null);
    }
}
