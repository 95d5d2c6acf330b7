package com.tapsdk.tapad.group;

import android.content.Context;

import androidx.annotation.NonNull;

import com.tapsdk.tapad.group.model.AdCodeBitConfig;

/**
 * One network's loader for one ad type, found by class name. The waterfall sets {@link #config}
 * (the code bit it serves) and the load's context, request and listener, then runs it.
 */
public abstract class AdLoadRunnable<T> implements Runnable {
    protected AdCodeBitConfig config;
    Context context;
    DirichletAdRequest request;
    IAdIpc.IAdLoadListener<T> listener;

    /** Loaders that do not say which network they belong to answer from their code bit. */
    public AdNetworkType getAdNetworkType() {
        return config == null ? null : config.networkType;
    }

    @Override
    public void run() {
        loadAd(context, request, listener);
    }

    protected abstract void loadAd(@NonNull Context context, @NonNull DirichletAdRequest request, @NonNull IAdIpc.IAdLoadListener<T> listener);
}
