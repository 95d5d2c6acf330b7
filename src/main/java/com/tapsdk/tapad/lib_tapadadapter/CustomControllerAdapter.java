/*
 * Adapts media permission flags and an optional host controller to the TapAd SDK's custom
 * controller. Every permission query, including alist, returns the matching MediaConfig flag.
 * OAID, IMEI and location come from the DirichletAdCustomController. When that controller is null,
 * those three getters return null. config is dereferenced without a check, so a null MediaConfig
 * makes any permission query throw NullPointerException.
 */
package com.tapsdk.tapad.lib_tapadadapter;

import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.TapAdLocation;
import com.tapsdk.tapad.group.DirichletAdCustomController;
import com.tapsdk.tapad.group.DirichletAdLocation;
import com.tapsdk.tapad.group.config.MediaConfig;

public final class CustomControllerAdapter extends TapAdCustomController {
    public final MediaConfig config;
    public final DirichletAdCustomController controller;

    public CustomControllerAdapter(MediaConfig config, DirichletAdCustomController controller) {
        this.config = config;
        this.controller = controller;
    }

    @Override
    public final boolean isCanUseAndroidId() {
        return config.isCanUseAndroidId();
    }

    @Override
    public final String getDevOaid() {
        return controller == null ? null : controller.getDevOaid();
    }

    @Override
    public final boolean isCanUseWifiState() {
        return config.isCanUseWifiState();
    }

    @Override
    public final boolean isCanUseWriteExternal() {
        return config.isCanUseWriteExternal();
    }

    @Override
    public final boolean isCanUseLocation() {
        return config.isCanUseLocation();
    }

    @Override
    public final TapAdLocation getTapAdLocation() {
        if (controller == null) {
            return null;
        }
        DirichletAdLocation dirichletAdLocation = controller.getDirichletAdLocation();
        // Each call copies latitude, longitude and accuracy into a new TapAdLocation, and a null
        // location from the controller becomes null rather than an empty location.
        return dirichletAdLocation == null ? null : new TapAdLocation(dirichletAdLocation.latitude, dirichletAdLocation.longitude, dirichletAdLocation.accuracy);
    }

    @Override
    public final boolean alist() {
        return config.isCanGetInstallList();
    }

    @Override
    public final boolean isCanUsePhoneState() {
        return config.isCanUsePhoneState();
    }

    @Override
    public final String getDevImei() {
        return controller == null ? null : controller.getDevImei();
    }
}
