/*
 * Holds one network's init state and the adapters waiting on it. initializeInnerADN moves the
 * status from -1 or 1 to 2 and calls the subclass's initializeADN. The subclass later calls
 * callInitSuccess or callInitFail, which set the status to 0 or 1, notify and clear all queued
 * adapter listeners, and then tell the app-wide network init listener.
 */
package com.velrilio.sdk.custom;

import android.content.Context;

import com.velrilio.sdk.WMNetworkInitListener;
import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.base.WMLogUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class WMCustomAdapterProxy {


    public interface InitListener {
        /* 初始化成功 */
        default void onInitSuccess() {
        }

        default void onInitFail(int errCode, String errMsg) {
        }

        default void onInitStart() {
        }
    }

    /**
     * Set when init starts; callInitSuccess logs the time elapsed since then.
     */
    protected long initStartTime = 0;

    // -1 未初始化，0 成功，1 失败，2 初始化中
    private volatile int initStatus = -1;

    public WMCustomAdapterProxy() {
        initListeners = new HashMap<>();
    }

    private int channelId;

    //初始化自定义adapter回调
    public final Map<WMAdBaseAdapter, InitListener> initListeners;


    /**
     * 初始化
     */
    public synchronized void initializeInnerADN(Context context, Map<String, Object> extraOptions, int channelId, InitListener initListener) {

        // Only status -1 or 1 goes on, so an init already running or finished is never started
        // again.
        if ((this.initStatus != -1 && this.initStatus != 1) || this.initStatus == 0) {
            return;
        }
        this.initStatus = 2;
        // Kept for the app-wide init callbacks, including callInitBefore.
        this.channelId = channelId;

        initStartTime = System.currentTimeMillis();
        if (initListener != null) {
            initListener.onInitStart();
        }
        initializeADN(context, extraOptions);
    }


    /**
     * 通知初始化前回调
     */
    public void callInitBefore(Object o) {
        WMNetworkInitListener networkInitListener = WindMillAd.sharedAds().getNetworkInitListener();
        if (networkInitListener != null) {
            networkInitListener.onNetworkInitBefore(this.channelId, o);
        }
    }

    /**
     * Same as the four-argument form, without an onInitStart callback.
     */
    public synchronized void initializeInnerADN(Context context, Map<String, Object> extraOptions, int channelId) {
        this.initializeInnerADN(context, extraOptions, channelId, null);
    }

    public final void addInitListener(WMAdBaseAdapter adapter, InitListener initListener) {
        try {
            synchronized (initListeners) {
                if (initListeners != null) {
                    this.initListeners.put(adapter, initListener);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void removeInitListener(WMAdBaseAdapter adapter) {
        try {
            synchronized (initListeners) {
                if (initListeners != null && initListeners.containsKey(adapter)) {
                    this.initListeners.remove(adapter);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void callInitFail(int errCode, String errMsg) {
        try {
            synchronized (this.initListeners) {
                // The status is set before any listener runs, so a status read inside a listener
                // already sees the failure.
                this.initStatus = 1;
                if (this.initListeners != null && this.initListeners.size() > 0) {
                    Collection<InitListener> listeners = this.initListeners.values();
                    // Listeners run over a copy, so one that adds or removes listeners on this
                    // thread does not change the map during the loop; clear then drops every
                    // entry, including any added during the loop.
                    CopyOnWriteArrayList<InitListener> listAdapters = new CopyOnWriteArrayList<>(listeners);
                    for (InitListener listener : listAdapters) {
                        if (listener != null) {
                            listener.onInitFail(errCode, errMsg);
                        }
                    }
                    this.initListeners.clear();
                }
            }
            // The app-wide listener is called after the lock is released.
            WMNetworkInitListener networkInitListener = WindMillAd.sharedAds().getNetworkInitListener();
            if (networkInitListener != null) {
                networkInitListener.onNetworkInitFailed(channelId, errCode, errMsg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void callInitSuccess() {
        try {
            synchronized (this.initListeners) {
                // Same order as the failure path: status 0 first, then each queued listener once,
                // then clear.
                this.initStatus = 0;
                if (this.initListeners != null && this.initListeners.size() > 0) {
                    Collection<InitListener> listeners = this.initListeners.values();
                    CopyOnWriteArrayList<InitListener> listAdapters = new CopyOnWriteArrayList<>(listeners);
                    for (InitListener listener : listAdapters) {
                        if (listener != null) {
                            WMLogUtil.i("---callInitSuccess: " + this.getClass().getSimpleName() + " " + (System.currentTimeMillis() - initStartTime));
                            listener.onInitSuccess();
                        }
                    }
                    this.initListeners.clear();
                }
            }
            WMNetworkInitListener networkInitListener = WindMillAd.sharedAds().getNetworkInitListener();
            if (networkInitListener != null) {
                networkInitListener.onNetworkInitSuccess(channelId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取ADN初始化的状态
     */
    public synchronized int getInitStatus() {
        return initStatus;
    }

    /**
     * Going back to -1 lets initializeInnerADN start init again.
     */
    public synchronized void reSetInitStatus() {
        this.initStatus = -1;
    }

    public abstract void initializeADN(Context context, Map<String, Object> extraOptions);


    /**
     * 通知最新的privacy状态
     */
    public abstract void notifyPrivacyStatusChange();

    /**
     * 返回渠道SDK版本号
     */
    public abstract String getNetworkSdkVersion();


    public abstract int baseOnToBidCustomAdapterVersion();

    /**
     * Default for subclasses.
     */
    public Map<String, String> getBiddingToken(Context context, Map<String, Object> options, Map<String, Object> ext) {
        return null;
    }

    /**
     * 获取adapter版本号
     *
     * @return int
     */
    public int getAdapterSdkVersion() {
        return 0;
    }

    /*可选，子类复写*/
    public String getChannelAppId() {
        return "";
    }
}
