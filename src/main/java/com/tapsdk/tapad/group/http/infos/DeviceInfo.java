/*
 * Gathers screen, hardware and identifier data about the device into one process-wide instance.
 * From that data it builds DirichletSdk.DeviceObject and SdkCommon.AdnDevice messages and tracking
 * map entries. The constructor restores CPU count, DRM id and adnDid from the preferences file
 * shared with AppInfo, then reads screen size, Android ID, device type and boot time directly. It
 * then passes initDeviceInfo to ThreadManager.syncExecute to refresh CPU, DRM id, RAM and disk
 * figures. The IMEI is read lazily in getImei under the custom controller's rules, and toProto
 * also reads NetworkInfo, GeoInfo, SettingsInfo and OaidModel each time it runs.
 */
package com.tapsdk.tapad.group.http.infos;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaDrm;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Pair;

import com.tapsdk.tapad.ConfigKeys;
import com.tapsdk.tapad.PrivacyFlags;
import com.tapsdk.tapad.SdkSettings;
import com.tapsdk.tapad.Md5Utils;
import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletAdCustomController;
import com.tapsdk.tapad.group.config.DirichletSdkImpl;
import com.tapsdk.tapad.group.config.ThreadManager;
import com.tapsdk.tapad.group.entities.DirichletSdk;
import com.tapsdk.tapad.group.entities.SdkCommon;
import com.tapsdk.tapad.group.model.OaidModel;
import com.tapsdk.tapad.group.utils.DeviceInfoUtil;
import com.tapsdk.tapad.AppContextHolder;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class DeviceInfo {
    private static final String SP_NAME = "dirichlet_device_http_infos_cache";

    // 基础属性
    int screenWidth;
    int screenHeight;
    DirichletSdk.DeviceType deviceType;

    // 硬件信息
    int cpuCount;
    /**
     * Filled from the (first, second) pair of DeviceInfoUtil.getMemorySize as total and available;
     * zero until initDeviceInfo runs, and never persisted.
     */
    long ramTotalSize;
    long ramAvailableSize;
    long diskTotalSize;
    long diskAvailableSize;

    // 唯一标识
    String imei = "";
    /**
     * Set once getImei has stored a value, so the device lookup runs at most once while phone
     * state is permitted; an empty result still counts as loaded.
     */
    private volatile boolean imeiLoaded = false;
    String androidId = "";
    String drmId = "";
    /**
     * Changed only by cachedAdnDid and restored by loadFromCache; saveToCache does not write it.
     */
    String adnDid = "";

    long bootTime;

    private static volatile DeviceInfo deviceInfo;

    public static synchronized DeviceInfo newInstance() {
        if (deviceInfo == null) {
            synchronized (DeviceInfo.class) {
                if (deviceInfo == null) {
                    deviceInfo = new DeviceInfo();
                }
            }
        }
        return deviceInfo;
    }

    private DeviceInfo() {
        // Explicit defaults, so any value neither restored nor measured below stays empty, zero or
        // unknown.
        this.imei = "";
        this.androidId = "";
        this.deviceType = DirichletSdk.DeviceType.DeviceType_unknown;
        this.drmId = "";
        this.adnDid = "";
        this.screenWidth = 0;
        this.screenHeight = 0;
        this.cpuCount = 0;
        this.bootTime = 0;

        // Fills only cpuCount, drmId and adnDid; initDeviceInfo later overwrites cpuCount and
        // drmId.
        loadFromCache();
        // One try covers all live reads, so a failure partway leaves later fields at defaults; if
        // getAndroidID throws, deviceType stays unknown and bootTime stays 0.
        try {
            DisplayMetrics dm = AppContextHolder.appContext.getResources().getDisplayMetrics();
            this.screenWidth = dm.widthPixels;
            this.screenHeight = dm.heightPixels;
            DirichletAdConfig config = DirichletSdkImpl.getInstance().getDirichletAdConfig();
            this.androidId = DeviceInfoUtil.getAndroidID(AppContextHolder.appContext, config);
            this.deviceType = DeviceInfoUtil.isPad(AppContextHolder.appContext) ? DirichletSdk.DeviceType.DeviceType_pad
                    : DirichletSdk.DeviceType.DeviceType_mobile;
            // Wall-clock time at boot in milliseconds: with currentTimeMillis 1,000,000 and
            // elapsedRealtime 400,000, bootTime is 600,000.
            this.bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        } catch (Exception ignore) {
        }

        // The slower hardware probes and the cache write are passed to ThreadManager.syncExecute
        // rather than run inline here.
        ThreadManager.syncExecute(this::initDeviceInfo);
    }

    /**
     * saveToCache runs last, so it stores the refreshed cpuCount and drmId; RAM and disk figures
     * stay in memory only.
     */
    private void initDeviceInfo() {
        cpuCount = DeviceInfoUtil.getCpuCoreCount();
        initDrmId();
        final Pair<Long, Long> ramSizeArr = DeviceInfoUtil.getMemorySize();
        ramTotalSize = ramSizeArr.first;
        ramAvailableSize = ramSizeArr.second;
        final Pair<Long, Long> diskSizeArr = DeviceInfoUtil.getSystemSize();
        diskTotalSize = diskSizeArr.first;
        diskAvailableSize = diskSizeArr.second;
        saveToCache();
    }

    /**
     * Reads the device-unique-id property bytes from MediaDrm and stores them as Base64 without
     * line wrapping. The finally block releases the MediaDrm object even if the read throws. Any
     * exception, including from the MediaDrm constructor, sets drmId to empty, and saveToCache
     * then stores that empty value over the cached one.
     */
    private void initDrmId() {
        try {
            final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
            MediaDrm mediaDrm = new MediaDrm(WIDEVINE_UUID);
            try {
                String drmId = Base64.encodeToString(mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID), Base64.NO_WRAP);
                this.drmId = drmId;
            } finally {
                mediaDrm.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.drmId = "";
        }
    }

    /**
     * Returns empty unless a config with a custom controller exists. When the controller allows
     * phone state, the device IMEI is read once and kept, falling back to the controller's
     * getDevImei when the device value is empty. Otherwise the controller value is returned on
     * each call and never kept. Any Throwable yields an empty string, and synchronized keeps the
     * load-once check and its write together.
     */
    public synchronized String getImei() {
        try {
            DirichletAdConfig mAdConfig = DirichletSdkImpl.getInstance().getDirichletAdConfig();
            if (mAdConfig != null && mAdConfig.mCustomController != null) {
                if (mAdConfig.mCustomController.isCanUsePhoneState()) {
                    if (!imeiLoaded) {
                        String deviceId = DeviceInfoUtil.getIMEI(AppContextHolder.appContext);
                        if (TextUtils.isEmpty(deviceId)) {
                            deviceId = mAdConfig.mCustomController.getDevImei();
                        }
                        this.imei = deviceId != null ? deviceId : "";
                        imeiLoaded = true;
                    }
                    return this.imei;
                } else {
                    String imeiFromController = mAdConfig.mCustomController.getDevImei();
                    if (imeiFromController != null) {
                        return imeiFromController;
                    } else {
                        return "";
                    }
                }
            }
        } catch (Throwable ignore) {
        }
        return "";
    }

    /**
     * Absent keys give 0 and empty strings; a failure is swallowed, leaving the constructor's
     * defaults.
     */
    private void loadFromCache() {
        try {
            SharedPreferences sp = AppContextHolder.appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            this.cpuCount = sp.getInt("deviceInfo_cpuCount", 0);
            this.drmId = sp.getString("deviceInfo_drmId", "");
            this.adnDid = sp.getString("deviceInfo_adn_did", "");
        } catch (Exception ignore) {
        }
    }

    /**
     * Persists only cpuCount and drmId.
     */
    private void saveToCache() {
        try {
            SharedPreferences.Editor editor = AppContextHolder.appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit();
            editor.putInt("deviceInfo_cpuCount", cpuCount);
            editor.putString("deviceInfo_drmId", drmId);
            editor.apply();
        } catch (Exception ignore) {
        }
    }

    /**
     * Ignores null, empty, or the value already held, so preferences are written only on a change;
     * passing the same id twice writes once.
     */
    public synchronized void cachedAdnDid(String adnDid) {
        if (!TextUtils.isEmpty(adnDid) && !this.adnDid.equals(adnDid)) {
            this.adnDid = adnDid;
            try {
                AppContextHolder.appContext
                        .getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                        .edit()
                        .putString("deviceInfo_adn_did", adnDid)
                        .apply();
            } catch (Exception ignore) {
            }
        }
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    /**
     * deviceType goes in as the enum object and bootTime as a long, unlike toProto, which sends
     * bootTime as a string.
     */
    public void recordTrackingInitMap(Map<String, Object> initMap) {
        initMap.put("device_type", deviceType);
        initMap.put("cpu_count", cpuCount);
        initMap.put("boot_time", bootTime);
        initMap.put("ram_total_size", ramTotalSize);
        initMap.put("ram_available_size", ramAvailableSize);
        initMap.put("disk_total_size", diskTotalSize);
        initMap.put("disk_available_size", diskAvailableSize);
    }

    public String getAndroidId() {
        return androidId;
    }

    public String getDrmId() {
        return drmId;
    }

    public String getAdnDid() {
        return adnDid;
    }

    /**
     * Pairs the held adnDid with ExtraInfo's install id; adnDid is empty until cachedAdnDid or the
     * cache supplies one.
     */
    public SdkCommon.AdnDevice toAdnDeviceProto() {
        SdkCommon.AdnDevice.Builder builder = SdkCommon.AdnDevice.newBuilder();
        builder.setAdnDid(adnDid)
                .setAppInstallId(ExtraInfo.newInstance().tapadnInstallId);
        return builder.build();
    }

    public DirichletSdk.DeviceObject toProto() {
        // Includes the IMEI only when the parsed privacy flags allow phone state; a parse failure
        // counts as not allowed.
        return toProto(isUseImeiEnabled());
    }

    public DirichletSdk.DeviceObject toProtoWithoutImei() {
        // With false, both the IMEI and its MD5 are sent as empty strings.
        return toProto(false);
    }

    private boolean isUseImeiEnabled() {
        try {
            return PrivacyFlags.parse(SdkSettings.getInstance().getParam(ConfigKeys.PRIVACY_FLAGS)).phoneStateAllowed;
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * The IMEI MD5 is empty when the IMEI is empty, while the Android ID MD5 is computed for any
     * non-null androidId, including an empty one. The OAID MD5 is always computed and lowercased
     * with Locale.ROOT, like the other digests.
     */
    private DirichletSdk.DeviceObject toProto(boolean useImei) {
        DirichletSdk.DeviceObject.Builder builder = DirichletSdk.DeviceObject.newBuilder();
        DirichletSdk.DeviceIds.Builder deviceIdBuilder = DirichletSdk.DeviceIds.newBuilder();
        String imei = useImei ? getImei() : "";
        deviceIdBuilder.setImei(imei)
                .setImeiMd5(TextUtils.isEmpty(imei) ? "" : Md5Utils.md5(imei).toLowerCase(Locale.ROOT))
                .setAndroidId(androidId != null ? androidId : "")
                .setAndroidIdMd5(androidId != null ? Md5Utils.md5(androidId).toLowerCase(Locale.ROOT) : "")
                .setOaid(OaidModel.getOaid())
                .setOaidMd5(Md5Utils.md5(OaidModel.getOaid()).toLowerCase(Locale.ROOT));
        // OAID manufacturer and GAID sit in their own try, so an exception from either sets both
        // to empty without losing the other ids.
        try {
            String oaidManufacturer = OaidModel.getOaidManufacturer();
            String gaid = OaidModel.getGaid();
            deviceIdBuilder.setOaidManufacturer(oaidManufacturer != null ? oaidManufacturer : "")
                    .setGaid(gaid != null ? gaid : "");
        } catch (Exception e) {
            deviceIdBuilder.setOaidManufacturer("").setGaid("");
        }
        deviceIdBuilder.setDrmId(drmId != null ? drmId : "");
        // SettingsInfo, NetworkInfo and GeoInfo are read on every call, so each message reflects
        // their state when it is built.
        String deviceNickName = SettingsInfo.newInstance().deviceNickName;

        // OS version falls back to "unknown" while other Build strings fall back to empty.
        // bootTime is sent as a decimal string, and supported ABIs use Arrays.toString, giving a
        // form like [arm64-v8a, armeabi-v7a].
        builder.setOsType(DirichletSdk.OsType.OsType_android)
                .setOsVersion(Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "unknown")
                .setModel(Build.MODEL != null ? Build.MODEL : "")
                .setBrand(Build.BRAND != null ? Build.BRAND : "")
                .setFingerprint(Build.FINGERPRINT != null ? Build.FINGERPRINT : "")
                .setProduct(Build.PRODUCT != null ? Build.PRODUCT : "")
                .setManufacturer(Build.MANUFACTURER != null ? Build.MANUFACTURER : "")
                .setDeviceName(Build.DEVICE != null ? Build.DEVICE : "")
                .setHardware(Build.HARDWARE != null ? Build.HARDWARE : "")
                .setScreenWidth(screenWidth)
                .setScreenHeight(screenHeight)
                .setDeviceIds(deviceIdBuilder.build())
                .setDeviceType(deviceType != null ? deviceType : DirichletSdk.DeviceType.DeviceType_unknown)
                .setDeviceNickName(deviceNickName != null ? deviceNickName : "")
                .setCpuCount(cpuCount)
                .setNetwork(NetworkInfo.newInstance().toProto())
                .setGeo(GeoInfo.newInstance().toProto())
                .setBoard(Build.BOARD != null ? Build.BOARD : "")
                .setBootTime(String.valueOf(bootTime))
                .setBuildTime(Build.TIME)
                .setAndroidApiVersion(Build.VERSION.SDK_INT)
                .setSupportedAbis(Arrays.toString(Build.SUPPORTED_ABIS))
                .setSettingInfo(SettingsInfo.newInstance().toProto())
                .setSystemDiskSize(diskTotalSize)
                .setSystemAvailableSize(diskAvailableSize)
                .setSystemMemorySize(ramTotalSize)
                .setSystemMemoryAvailableSize(ramAvailableSize);
        return builder.build();
    }
}
