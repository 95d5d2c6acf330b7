/*
 * Turns a detected shake on a splash ad into a click. It stops shake detection on the controller,
 * reports the click to the ad tracker and the click monitors, then hands the click to the splash
 * ad's click handler. The controller passed in supplies the shared state: the shake flag, the
 * detector, the foreground flag and the listener.
 */
package com.tapsdk.tapad;

import android.app.Activity;

import com.tapsdk.tapad.internal.tracker.TapADTrackerObject;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 摇一摇点击处理器
 * 负责处理广告的摇一摇点击事件，包括行为追踪和监测
 */
public final class ShakeAdClickHandler implements ShakeTriggerListener {
    public final ShakeInteractionController host;
    public final AdInfo adInfo;

    @Override
    public void prepareCallback() {
        ShakeInteractionController.Listener callback = host.listener;
    }

    @Override
    public void onShakeTriggered(int triggerType) {
        ShakeInteractionController handler = host;
        AdInfo info = adInfo;
        // 关闭摇一摇触发状态
        handler.shakeEnabled.set(false);
        handler.shakeEnabled.set(false);

        // 停止摇一摇检测
        if (handler.shakeDetector != null) {
            handler.shakeDetector.stop();
            handler.shakeDetector.release();
        }

        // With no ad info, only the shake shutdown above takes effect.
        if (info != null) {
            // 1. 事件追踪上报
            if (info.trackBackData != null) {
                HashMap<String, Object> behaviorParams = new HashMap<>();
                behaviorParams.put("click_area", "shake_area");
                behaviorParams.put("click_type", "shake_trigger");
                behaviorParams.putAll(AdEventParams.interactionTypeParams(info));
                behaviorParams.put("trigger_type", triggerType);
                // Background shakes are tagged with is_in_background; the event is always reported
                // as a splash ad click.
                if (!handler.inForeground.get()) {
                    behaviorParams.put("is_in_background", true);
                }
                AdTracker.getInstance().reportAdClick(
                        info.trackBackData.data,
                        info.trackId,
                        AdType.SplashAd,
                        behaviorParams);
            }

            // 2. 发送点击监测请求
            HashMap<String, Object> interactionExtras = new HashMap<>();
            // These extras reach only the fallback monitor path below; the tracker-object path
            // gets just the trigger type.
            if (!handler.inForeground.get()) {
                interactionExtras.put("is_in_back_trigger", "1");
            }
            TapADTrackerObject trackerObject = info.tapADTrackerObject;
            if (trackerObject != null) {
                // 通过 TrackObject 上报点击
                trackerObject.reportClick(triggerType);
            } else {
                // 兜底路径：TrackObject 为空时直接上报点击监测链接
                InteractionTracker worker = InteractionTracker.Holder.INSTANCE;
                // Click monitor URLs are resolved for this trigger type, then sent with the ad's
                // header list.
                ArrayList<String> adTrackMonitorUrls = UrlListUtils.resolveUrls(triggerType, info.clickMonitorUrls);
                worker.trackAll(adTrackMonitorUrls, interactionExtras, info.getClickMonitorHeaderListWrapper());
            }

            // 3. 回调点击
            ShakeInteractionController.Listener callback = handler.listener;
            if (callback != null) {
                // The listener must be a SplashShakeListener, or this cast fails; the click fires
                // only when an Activity is found from the splash ad's context and a click handler
                // is set.
                SplashShakeListener splashCallback = (SplashShakeListener) callback;
                Activity activity = ContextUtil.findActivity(splashCallback.splashAd.context);
                if (activity != null) {
                    SplashAdController splashAd = splashCallback.splashAd;
                    if (splashAd.clickHandler != null) {
                        splashAd.clickHandler.onClick(activity, splashAd.adInfo);
                    }
                }
            }
        }
    }

    public ShakeAdClickHandler(ShakeInteractionController host, AdInfo adInfo) {
        this.host = host;
        this.adInfo = adInfo;
    }
}
