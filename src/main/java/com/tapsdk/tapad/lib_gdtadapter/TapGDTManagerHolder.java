/*
 * Starts the GDT network SDK for the aggregator and records whether it started. init rejects a
 * leftover app id that differs from the configured media id and, unless version limits are off,
 * rejects an aggregator or network SDK version other than the pinned ones. It then copies privacy,
 * personalization, channel and shake settings from MediaConfig into GlobalSetting before starting
 * the SDK. The static initSuccess flag set in the start callback is checked by every ad load
 * runnable in this package before it loads.
 */
package com.tapsdk.tapad.lib_gdtadapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import com.qq.e.ads.cfg.MultiProcessFlag;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.managers.setting.GlobalSetting;
import com.qq.e.comm.managers.status.SDKStatus;
import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.DirichletSdk;
import com.tapsdk.tapad.group.IAdIpc;
import com.tapsdk.tapad.group.IAdNetworkManager;
import com.tapsdk.tapad.group.config.MediaConfig;
import com.tapsdk.tapad.lib_gdtadapter.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@Keep
public class TapGDTManagerHolder implements IAdNetworkManager {

    /**
     * Builds the per-field privacy switches from the config. The location switch controls cell_id,
     * and both mipaddr and wipaddr follow the single Wi-Fi state switch.
     */
    private static Map<String, Boolean> getPrivacyInfo(MediaConfig config) {
        Map<String, Boolean> map = new HashMap<>();

        // 各个字段对应的隐私信息读取开关
        map.put("cell_id", config.isCanUseLocation());
        map.put("device_id", config.isCanUsePhoneState());
        map.put("android_id", config.isCanUseAndroidId());
        map.put("mipaddr", config.isCanUseWifiState());
        map.put("wipaddr", config.isCanUseWifiState());

        return map;
    }

    @Override
    public void init(Context context, MediaConfig config, IAdIpc.IInitListener listener) {

        // An empty or null old app id passes. A non-empty one fails init unless it equals the
        // configured media id.
        String oldAppId = Utils.getOldAppId();
        if (!TextUtils.isEmpty(oldAppId) && !config.getMediaId().equals(oldAppId)) {
            Log.e("DirichletAD", "有历史非Dirichlet聚合优量汇appId，请迁移");
            listener.onInitFail(-1, "有历史非Dirichlet聚合优量汇appId，请迁移, 历史old app_id:" + oldAppId);
            return;
        }

        // 校验 adapter 版本与聚合版本
        if (!config.isSdkVersionNoLimited() && DirichletSdk.getVersion() != 50102003) {
            Log.e("DirichletAD", "优量汇 adapter 版本与聚合版本不一致，请更新至最新版本");
            listener.onInitFail(-1, "优量汇 adapter 版本与聚合版本不一致，请更新至最新版本");
            return;
        }

        String integrationSDKVersion = SDKStatus.getIntegrationSDKVersion();
        // The network SDK version must equal "4.690.1560" exactly while version limits are on.
        if (!config.isSdkVersionNoLimited() && !integrationSDKVersion.equals("4.690.1560")) {
            Log.e("DirichletAD", "优量汇使用版本为:" + integrationSDKVersion + ", 请使用聚合版本：4.690.1560");
            listener.onInitFail(-1, "优量汇使用版本为:" + integrationSDKVersion + ", 请使用聚合版本：4.690.1560");
            return;
        }

        // Reports the network SDK version and the adapter version to the aggregator once the
        // checks have passed.
        DirichletSdk.sedThirdSdkVersion(AdNetworkType.AD_GDT, integrationSDKVersion, "5.1.2.3");

        // 是否支持多进程
        if (config.isSupportMultiProcess()) {
            MultiProcessFlag.setMultiProcess(true);
        }

        // 设置全局属性
        GlobalSetting.setAgreeReadDeviceId(config.isCanUsePhoneState());
        GlobalSetting.setAgreeReadAndroidId(config.isCanUseAndroidId()); //允许读取Android ID
        GlobalSetting.setEnableCollectAppInstallStatus(config.isCanGetInstallList()); //允许收集安装列表

        GlobalSetting.setAgreeReadPrivacyInfo(getPrivacyInfo(config));
        // 用户的个性化推荐授权状态需要标识至 GlobalSetting 中
        GlobalSetting.setPersonalizedState(config.isPersonalizedAdEnabled() ? 0 : 1);

        Map<String, Boolean> convOptimizeInfo = new HashMap<>();
        convOptimizeInfo.put("soate", config.isSoate());  // soate--可获取应用列表
        // hieib is set to false whatever the config says; only soate follows the config.
        convOptimizeInfo.put("hieib", false); // hieib--可获取已安装应用列表
        GlobalSetting.setConvOptimizeInfo(convOptimizeInfo);

        // 关联媒体方自定义渠道参数
        GlobalSetting.setChannel((int) config.getChannel());

        // 用户自定义的额外参数
        Map<String, String> extraUserData = new HashMap<>();
        // 是否支持摇一摇跳转, "1":支持, "0": 不支持
        extraUserData.put("shakable", config.isEnableShake() ? "1" : "0");
        GlobalSetting.setExtraUserData(extraUserData);

        // 先设置隐私开关，再初始化 sdk
        GDTAdSdk.initWithoutStart(context, config.getMediaId());
        // initSuccess starts false and becomes true only in onStartSuccess, so loads are refused
        // until the start callback succeeds.
        GDTAdSdk.start(new GDTAdSdk.OnStartListener() {
            @Override
            public void onStartSuccess() {
                TapGDTManagerHolder.initSuccess.set(true);
                listener.onInitSuccess();
            }

            @Override
            public void onStartFailed(Exception e) {
                // A failed start clears the flag, so any later load fails with 9999.
                TapGDTManagerHolder.initSuccess.set(false);
                Log.e("DirichletAD", "GDT SDK start failed", e);
                // A null exception still produces a readable failure message.
                listener.onInitFail(9999, e == null ? "GDT SDK start failed without exception" : Log.getStackTraceString(e));
            }
        });
    }

    @Override
    public AdNetworkType getAdNetworkType() {
        return AdNetworkType.AD_GDT;
    }

    /**
     * Shared by this class and every load runnable in the package. Because it is an AtomicBoolean,
     * a value set in the start callback can be read safely from other threads.
     */
    static AtomicBoolean initSuccess = new AtomicBoolean(false);

    public void putMediaGlobalSettings(Context context, MediaConfig config, String key, String value) {
        // Only the personal_ads_type key is handled; any other key returns without changing
        // anything.
        if (!"personal_ads_type".equals(key)) {
            return;
        }

        // 用户的个性化推荐授权状态需要标识至 GlobalSetting 中
        GlobalSetting.setPersonalizedState(config.isPersonalizedAdEnabled() ? 0 : 1);
    }
}
