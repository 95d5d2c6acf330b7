/*
 * Initializes the bytedance ad SDK for the aggregator and reports the outcome through
 * IInitListener. init runs its checks in order: leftover app id, aggregator version, 16KB page
 * size, then SDK version. It stops at the first failing check with onInitFail(-1, ...). After that
 * it records the SDK version, builds a TTAdConfig from MediaConfig, and attaches a custom
 * controller that answers privacy and device queries from MediaConfig and the aggregator's
 * DirichletAdCustomController. It then calls TTAdSdk.init followed by start. The static
 * initSuccess flag, set by the start callback, is checked by TapCSJNativeFeedAdLoadRunnable before
 * any request.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.bytedance.sdk.openadsdk.LocationProvider;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.mediation.init.IMediationPrivacyConfig;
import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig;
import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletAdCustomController;
import com.tapsdk.tapad.group.DirichletAdLocation;
import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletSdk;
import com.tapsdk.tapad.group.IAdIpc;
import com.tapsdk.tapad.group.IAdNetworkManager;
import com.tapsdk.tapad.group.config.MediaConfig;
import com.tapsdk.tapad.group.utils.UIUtils;
import com.tapsdk.tapad.lib_csjadapter.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@Keep
public class TapCSJManagerHolder implements IAdNetworkManager {
    /**
     * The SDK version must match this string exactly unless mediaConfig.isSdkVersionNoLimited()
     * lifts the limit.
     */
    private static final String SUPPORTED_CSJ_VERSION = "7.6.1.2";
    private static final int MIN_SUPPORTED_SDK_INT = 24;
    @Override
    public AdNetworkType getAdNetworkType() {
        return AdNetworkType.AD_TT;
    }

    /**
     * Package-visible and shared by all loaders. It stays false until start succeeds and returns
     * to false if a later start fails.
     */
    static AtomicBoolean initSuccess = new AtomicBoolean(false);

    @Override
    public void init(Context context, final MediaConfig mediaConfig, final IAdIpc.IInitListener listener) {
        // A null or empty stored id passes the check. A non-empty id must equal getMediaId(),
        // otherwise init fails before the SDK is touched.
        final String oldAppId = Utils.getAppId();

        // 检查是不是有非聚合的app_id
        if (!TextUtils.isEmpty(oldAppId) && !mediaConfig.getMediaId().equals(oldAppId)) {
            Log.e("DirichletAD", "有历史非Dirichlet聚合穿山甲appId，请迁移");
            listener.onInitFail(-1, "有历史非Dirichlet聚合穿山甲appId，请迁移, 历史old app_id:" + oldAppId);
            return;
        }

        // check adapter 版本
        if (!mediaConfig.isSdkVersionNoLimited() && DirichletSdk.getVersion() != 50102003) {
            // Reached when version limits apply and DirichletSdk.getVersion() differs from the
            // constant checked above.
            Log.e("DirichletAD", "穿山甲 adapter 版本与聚合版本不一致，请更新至最新版本");
            listener.onInitFail(-1, "穿山甲 adapter 版本与聚合版本不一致，请更新至最新版本");
            return;
        }
        // 当前版本不支持16kb
        if (UIUtils.is16kbPageSizeEnabled()) {
            Log.e("DirichletAD", "当前版本不支持16kb");
            listener.onInitFail(-1, "当前版本不支持16kb");
            return;
        }

        final String sdkVersion = TTAdSdk.getAdManager().getSDKVersion();
        if (!mediaConfig.isSdkVersionNoLimited() && !sdkVersion.equals(SUPPORTED_CSJ_VERSION)) {
            listener.onInitFail(-1, "穿山甲使用版本为:" + sdkVersion + ", 请使用聚合适配版本：" + SUPPORTED_CSJ_VERSION);
            return;
        }
        // The version is recorded only after all rejecting checks have passed.
        DirichletSdk.sedThirdSdkVersion(AdNetworkType.AD_TT, sdkVersion, "5.1.2.3");

        // When no aggregator config exists, customController is null and every device query below
        // returns null.
        DirichletAdConfig config = DirichletAdManager.get().dirichletAdConfig;
        final DirichletAdCustomController customController = config == null ? null : config.mCustomController;

        // 将聚合的网络类型位标志转换为穿山甲的网络类型
        int num = 0;
        // Each set bit appends one SDK code, in fixed bit order: 1→1, 2→4, 4→2, 8→3, 0x10→5,
        // 0x20→6. For example, flags 0x06 give types [4, 2]. Bits above 0x20 are ignored.
        List<Integer> types = new ArrayList<>();
        if ((mediaConfig.getDirectDownloadNetworkType() & 1) != 0) {
            num += 1;
            types.add(1);
        }
        if ((mediaConfig.getDirectDownloadNetworkType() & 2) != 0) {
            num += 1;
            types.add(4);
        }
        if ((mediaConfig.getDirectDownloadNetworkType() & 4) != 0) {
            num += 1;
            types.add(2);
        }
        if ((mediaConfig.getDirectDownloadNetworkType() & 8) != 0) {
            num += 1;
            types.add(3);
        }
        if ((mediaConfig.getDirectDownloadNetworkType() & 0x10) != 0) {
            num += 1;
            types.add(5);
        }
        if ((mediaConfig.getDirectDownloadNetworkType() & 0x20) != 0) {
            num += 1;
            types.add(6);
        }

        // num always equals types.size(), but the array has at least one slot so that a default
        // can be stored. Flags 0 yield {4}, and flags 0x21 yield {1, 6}.
        int[] intTypes = new int[num == 0 ? 1 : num];
        for (int i = 0; i < types.size(); i++) {
            intTypes[i] = types.get(i);
        }

        if (types.isEmpty()) {
            intTypes[0] = 4;
        }

        // init only hands over the configuration. The success or failure result arrives later,
        // through the start callback.
        TTAdSdk.init(context,
                new TTAdConfig.Builder()
                        .appId(mediaConfig.getMediaId())
                        .appName(mediaConfig.getMediaName())
                        .titleBarTheme(mediaConfig.getTheme())
                        .allowShowNotify(mediaConfig.isAllowShowNotify())
                        .debug(mediaConfig.isDebug())
                        .data(mediaConfig.getData())
                        .directDownloadNetworkType(intTypes)
                        .supportMultiProcess(mediaConfig.isSupportMultiProcess())
                        .customController(new TTCustomController() {
                            @Override
                            public boolean alist() {
                                // Whether the SDK may read the install list comes straight from
                                // MediaConfig.
                                return mediaConfig.isCanGetInstallList();
                            }

                            @Nullable
                            @Override
                            public String getAndroidId() {
                                return super.getAndroidId();
                            }

                            @Nullable
                            @Override
                            public String getDevImei() {
                                // IMEI and OAID come from the aggregator's controller, not from
                                // MediaConfig.
                                return customController == null ? null : customController.getDevImei();
                            }

                            @Nullable
                            @Override
                            public String getDevOaid() {
                                return customController == null ? null : customController.getDevOaid();
                            }

                            @Nullable
                            @Override
                            public String getMacAddress() {
                                return super.getMacAddress();
                            }

                            @Nullable
                            @Override
                            public IMediationPrivacyConfig getMediationPrivacyConfig() {
                                // A new privacy config is built on each call. getCustomDevImeis
                                // returns an empty list when no IMEI is available and a
                                // one-element list otherwise.
                                return new MediationPrivacyConfig() {
                                    @Override
                                    public List<String> getCustomDevImeis() {
                                        List<String> imeis = new ArrayList<>();
                                        final String devImei = customController == null ? null : customController.getDevImei();
                                        if (!TextUtils.isEmpty(devImei)) {
                                            imeis.add(devImei);
                                        }

                                        return imeis;
                                    }

                                    // 是否是投放个性化广告
                                    @Override
                                    public boolean isProgrammaticRecommend() {
                                        // This value and isLimitPersonalAds below are always
                                        // opposites, both derived from isPersonalizedAdEnabled.
                                        return mediaConfig.isPersonalizedAdEnabled();
                                    }

                                    // 未开启个性化广告时限制个性化广告
                                    @Override
                                    public boolean isLimitPersonalAds() {
                                        return !mediaConfig.isPersonalizedAdEnabled();
                                    }
                                };
                            }

                            @Nullable
                            @Override
                            public LocationProvider getTTLocation() {
                                // Returns null when either the controller or its location is
                                // missing. The provider reads the fields on each call, so later
                                // changes to the same location object are visible.
                                final DirichletAdLocation location = customController == null ? null : customController.getDirichletAdLocation();
                                if (location == null) {
                                    return null;
                                }
                                return new LocationProvider() {
                                    @Override
                                    public double getLatitude() {
                                        return location.latitude;
                                    }

                                    @Override
                                    public double getLongitude() {
                                        return location.longitude;
                                    }
                                };
                            }

                            @Override
                            public boolean isCanUseAndroidId() {
                                return mediaConfig.isCanUseAndroidId();
                            }

                            @Override
                            public boolean isCanUseLocation() {
                                return mediaConfig.isCanUseLocation();
                            }

                            @Override
                            public boolean isCanUsePermissionRecordAudio() {
                                return mediaConfig.isCanUseRecordAudio();
                            }

                            @Override
                            public boolean isCanUsePhoneState() {
                                return mediaConfig.isCanUsePhoneState();
                            }

                            @Override
                            public boolean isCanUseWifiState() {
                                return mediaConfig.isCanUseWifiState();
                            }

                            @Override
                            public boolean isCanUseWriteExternal() {
                                return mediaConfig.isCanUseWriteExternal();
                            }

                            @Override
                            public Map<String, Object> userPrivacyConfig() {
                                HashMap<String, Object> map = new HashMap<>();
                                // All values are strings; motion_info is "1" when shake is enabled
                                // and "0" otherwise.
                                map.put("mcod", "0");
                                map.put("motion_info", mediaConfig.isEnableShake() ? "1" : "0"); // motion_info，摇晃
                                return map;
                            }
                        })
                        .build());


        // Both callbacks update initSuccess before notifying the listener, so listener code
        // already sees the new flag value.
        TTAdSdk.start(new TTAdSdk.Callback() {
            @Override
            public void fail(int code, String msg) {
                initSuccess.set(false);
                listener.onInitFail(code, msg);
            }

            @Override
            public void success() {
                initSuccess.set(true);
                listener.onInitSuccess();
            }
        });
    }

    /**
     * Sends only mediaConfig.getData() to the SDK again; context, key and value are not read here.
     */
    public void putMediaGlobalSettings(Context context, MediaConfig mediaConfig, String key, String value) {
        TTAdSdk.updateAdConfig(
                new TTAdConfig.Builder()
                        .data(mediaConfig.getData())
                        .build()
        );
    }
}
