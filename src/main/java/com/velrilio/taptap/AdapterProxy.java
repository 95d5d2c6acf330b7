/*
 * Initializes the TapAd network for the host mediation SDK and reports the version numbers the
 * host reads. initializeADN reads the credentials and options from the extra map and builds a
 * TapAdConfig.Builder. It lets the host adjust the builder through callInitBefore, then adds the
 * media id and key, initializes TapAdSdk and reports success. A missing credential or any thrown
 * error goes to callInitFail instead. TapAd's later privacy questions go to an anonymous
 * TapAdCustomController, which reads the controller field and the host's personalized-advertising
 * switch at each call, so later changes to either are followed.
 */
package com.velrilio.taptap;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.text.TextUtils;

import com.czhj.sdk.common.ClientMetadata;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.TapAdLocation;
import com.tapsdk.tapad.TapAdSdk;
import com.velrilio.sdk.WMAdConfig;
import com.velrilio.sdk.WMCustomController;
import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.common.util.NumberUtils;
import com.velrilio.sdk.custom.WMCustomAdapterProxy;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdapterProxy extends WMCustomAdapterProxy {
    private static final String TAG = "taptap.AdapterProxy";
    /**
     * Holds the builder from the latest initializeADN call; the same instance is shown to
     * callInitBefore and then built into the config.
     */
    private TapAdConfig.Builder builder;
    /**
     * Host-supplied privacy controller, assigned only when the host's WMAdConfig carries one; the
     * callbacks below read it at call time and use TapAd's defaults while it is null.
     */
    private WMCustomController controller;

    @Override
    public int getAdapterSdkVersion() {
        return 50000;
    }

    @Override
    public String getNetworkSdkVersion() {
        // Reports the TapAd SDK's own version as text, unlike the fixed adapter version above.
        return String.valueOf(TapAdSdk.getVersion());
    }

    @Override
    public int baseOnToBidCustomAdapterVersion() {
        return 2;
    }

    @Override
    public void initializeADN(Context context, Map<String, Object> extra) {
        // 实现adn初始化
        String appName = "unknown";
        // Wraps all the work, so any exception becomes callInitFail instead of reaching the host,
        // including a ClassCastException from a non-String value in extra or a null extra map.
        try {
            String appId = (String) extra.get("appId");
            String apiKey = (String) extra.get("apiKey");

            LogFactory.getDebugger().d(TAG, () -> "initializeADN Start ");

            // TextUtils.isEmpty treats null and "" alike, so a missing key and an empty value both
            // stop here before any TapAd call.
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(apiKey)) {
                TBError error = TBError.ERROR_ADN_INIT.copy();
                error.setMessage(error.getMessage() + "; 渠道AppId或AppKey为空");
                callInitFail(error.getErrorCode(), error.getMessage());
                return;
            }

            String mediaVersion = (String) extra.get("media_version");
            // A missing or empty media_version falls back to "1", and app_channel below gets a
            // fixed fallback the same way, so the builder never receives an empty value for
            // either.
            if (TextUtils.isEmpty(mediaVersion)) mediaVersion = "1";
            String appChannel = (String) extra.get("app_channel");// 应用渠道
            if (TextUtils.isEmpty(appChannel)) appChannel = "ToBid";

            // A separate try, so that a failure resolving the name, such as
            // PackageManager.NameNotFoundException, leaves appName as "unknown" rather than
            // failing the whole initialization.
            try {
                // 获取媒体名，未配置时取应用名
                Object temp = extra.get("appName");
                // A non-text value makes the CharSequence cast throw; the inner catch absorbs it
                // and appName stays "unknown" without trying the application label.
                if (temp != null && !TextUtils.isEmpty((CharSequence) temp)) {
                    appName = (String) temp;
                } else {
                    PackageManager pm = context.getPackageManager();
                    ApplicationInfo ai = pm.getApplicationInfo(
                            context.getPackageName(), 0);
                    appName = String.valueOf(pm.getApplicationLabel(ai));
                }
            } catch (Throwable ignored) {
            }

            // Shake sensing defaults to on and is turned off only when a host controller reports
            // false.
            boolean canUseSensor = true; // 是否启用传感器，可选
            // 开发者自定义的控制器
            WMAdConfig adConfig = WindMillAd.sharedAds().getAdConfig();
            // Without a host custom controller, the controller field keeps its earlier value and
            // canUseSensor stays true.
            if (adConfig != null) {
                if (adConfig.getCustomController() != null) {
                    controller = adConfig.getCustomController();
                    canUseSensor = controller.isCanUseSensor();
                    LogFactory.getDebugger()
                            .d(TAG, () -> "setSensorStatus: " + (controller == null || controller.isCanUseSensor()));
                }
            }

            LogFactory.getDebugger()
                    .d(TAG, () -> "setSupportPersonalized: " + WindMillAd.sharedAds().isPersonalizedAdvertisingOn());

            // Everything except the media id and key is set here; those two are added only after
            // callInitBefore has seen the builder.
            builder = new TapAdConfig.Builder()
                    .withMediaName(appName)// 应用名称
                    .withMediaVersion(mediaVersion)// 媒体版本号
                    .withGameChannel(appChannel)// 应用渠道
                    .enableDebug(WindMillAd.sharedAds().isDebugEnable()) // 是否打印 log
                    .withData(getData()) // 传给广告网络的个性化广告数据
                    .shakeEnabled(canUseSensor) // 是否启用传感器
                    .withCustomController(
                            new TapAdCustomController() {
                                // 此方法表示是否获取 Android ID
                                @Override
                                public boolean isCanUseAndroidId() {
                                    // Defers to the host controller when one is set, otherwise to
                                    // TapAd's default answer.
                                    if (controller != null) {
                                        return controller.isCanUseAndroidId();
                                    }
                                    return super.isCanUseAndroidId();
                                }

                                // 此方法表示是否可用 WifiState, 始终不可用
                                @Override
                                public boolean isCanUseWifiState() {
                                    return false;
                                }

                                // 此方法表示是否可用应用列表
                                @Override
                                public boolean alist() {
                                    // The personalized-advertising switch is checked first. With
                                    // it off this returns false even if the controller allows app
                                    // lists; only with it on do the controller or TapAd's default
                                    // decide.
                                    boolean support = WindMillAd.sharedAds().isPersonalizedAdvertisingOn();
                                    LogFactory.getDebugger()
                                            .d(TAG, () -> "alist setSupportPersonalized: " + support);
                                    if (!support) return false;

                                    if (controller != null) {
                                        return controller.isCanUseAppList();
                                    }
                                    return super.alist();
                                }

                                // 此方法表示是否可用 Phone State, 始终不可用
                                @Override
                                public boolean isCanUsePhoneState() {
                                    return false;
                                }

                                // 此方法表示是否可用 Write External
                                @Override
                                public boolean isCanUseWriteExternal() {
                                    if (controller != null) {
                                        return controller.isCanUseWriteExternal();
                                    }
                                    return super.isCanUseWriteExternal();
                                }

                                // 此方法表示是否可调用位置 location
                                @Override
                                public boolean isCanUseLocation() {
                                    // Same gate as alist: with personalization off, location
                                    // access is denied whatever the controller says.
                                    boolean support = WindMillAd.sharedAds().isPersonalizedAdvertisingOn();
                                    LogFactory.getDebugger()
                                            .d(TAG, () -> "isCanUseLocation setSupportPersonalized: " + support);
                                    if (!support) return false;

                                    if (controller != null) {
                                        return controller.isCanUseLocation();
                                    }
                                    return super.isCanUseLocation();
                                }

                                // 当前获取到的地理位置信息
                                @Override
                                public TapAdLocation getTapAdLocation() {
                                    // With personalization off, this returns TapAd's default
                                    // location and does not consult the controller.
                                    boolean support = WindMillAd.sharedAds().isPersonalizedAdvertisingOn();
                                    LogFactory.getDebugger()
                                            .d(TAG, () -> "getTapAdLocation setSupportPersonalized: " + support);
                                    if (!support) return super.getTapAdLocation();

                                    if (controller != null) {
                                        Location location = controller.getLocation();
                                        // A null location from the controller also falls back to
                                        // the default; Location's accuracy in meters is passed
                                        // through as given.
                                        if (location != null) {
                                            return new TapAdLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy());
                                        }
                                    }
                                    return super.getTapAdLocation();
                                }

                                // 应用渠道上的 oaid
                                @Override
                                public String getDevOaid() {
                                    // A non-empty OAID from the host controller wins; otherwise
                                    // the value from ClientMetadata is used.
                                    if (controller != null && !TextUtils.isEmpty(controller.getDevOaid())) {
                                        return controller.getDevOaid();
                                    }
                                    return ClientMetadata.getInstance().getOAID();
                                }

                            }
                    );

            // The host hook sees the partly built builder before the credentials are added and
            // build() produces the config.
            callInitBefore(builder);
            // 创建 TapAdConfig 配置类对象
            TapAdConfig config = builder
                    .withMediaId(NumberUtils.parseLong(appId))// 媒体 Id
                    .withMediaKey(apiKey)// 媒体 Key
                    .build();

            // 初始化 TapAd SDK
            TapAdSdk.init(context, config);

            // Reached only after TapAdSdk.init returns without throwing.
            callInitSuccess();
        } catch (Throwable e) {
            // Stack traces are printed only when debug logging is on. The exception message is
            // kept as internal detail, while the reported message gets a fixed suffix.
            if (LogFactory.getLogger().isDebug()) e.printStackTrace();

            TBError error = TBError.ERROR_ADN_INIT.copy();
            error.setMessage(error.getMessage() + "; 渠道初始化崩溃异常");
            error.setInternalMsg(e.getMessage());
            callInitFail(error.getErrorCode(), error.getMessage());
        }

    }

    @Override
    public void notifyPrivacyStatusChange() {

    }

    /**
     * 获取个性化广告数据
     *
     * @return 个性化广告数据, 格式为 [{"name":"personal_ads_type","value":"1"}], value 0:关闭； 1:开启
     */
    private String getData() {
        // Produces a one-element JSON array. For example, with personalization off the result is
        // [{"name":"personal_ads_type","value":"0"}], where the value is a string and not a
        // number.
        try {
            boolean isPersonalizedAdvertisingOn = WindMillAd.sharedAds().isPersonalizedAdvertisingOn();
            JSONArray dataArray = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", "personal_ads_type");// name, 字符类型
            jsonObject.put("value", isPersonalizedAdvertisingOn ? "1" : "0");   // value，字符类型
            dataArray.put(jsonObject);
            return dataArray.toString();
        } catch (Exception e) {
            if (LogFactory.getLogger().isDebug()) {
                e.printStackTrace();
            }
        }
        // Reached only if building the JSON threw, so TapAd then receives an empty string as its
        // data.
        return "";
    }
}
