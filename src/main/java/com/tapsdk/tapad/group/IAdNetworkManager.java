package com.tapsdk.tapad.group;

import android.content.Context;

import com.tapsdk.tapad.group.config.MediaConfig;

/** One ad network's manager, found by class name and started by DirichletSdk.init. */
public interface IAdNetworkManager {
    AdNetworkType getAdNetworkType();

    void init(Context context, MediaConfig mediaConfig, IAdIpc.IInitListener listener);
}
