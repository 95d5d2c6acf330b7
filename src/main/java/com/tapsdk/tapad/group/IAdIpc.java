package com.tapsdk.tapad.group;

import java.util.List;

/** Callbacks between the mediation core and the network managers and loaders. */
public interface IAdIpc {
    interface IInitListener {
        void onInitSuccess();

        void onInitFail(int code, String message);
    }

    interface IAdLoadListener<T> {
        void onLoadSuccess(List<T> ads);

        void onLoadFail(int code, String message);
    }
}
