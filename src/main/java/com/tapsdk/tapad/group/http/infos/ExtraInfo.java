/*
 * Collects hardware and install details of the device and hands them to tracking maps and JSON
 * payloads through one shared instance. Construction first restores slow-to-read values from a
 * preferences cache, reads screen metrics directly, and loads or creates a persistent install id.
 * It then queues a background task that re-reads CPU frequency, cameras, sensors and radio version
 * and writes them back to the cache. Readers called before that task finishes get the values
 * cached by an earlier run, or zeros and empty strings on a first run. Every probe swallows its
 * exceptions, so a failed probe yields a default or keeps the earlier value rather than throwing.
 */
package com.tapsdk.tapad.group.http.infos;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Size;

import com.tapsdk.tapad.group.config.DirichletSdkImpl;
import com.tapsdk.tapad.group.config.ThreadManager;
import com.tapsdk.tapad.AppContextHolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 额外设备信息（CPU、摄像头、传感器、基带版本等）
 */
public class ExtraInfo {
    private static volatile ExtraInfo extraInfo;

    /**
     * Preferences file shared with GeoInfo; the extraInfo_ key prefix keeps this class's entries
     * apart from the geoInfo_ ones.
     */
    private static final String SP_NAME = "dirichlet_device_http_infos_cache";

    /**
     * The fields from cpuFre down to radioVersion start at defaults and are overwritten from the
     * cache in the constructor. All of them except the two screen fields are refreshed later on
     * the background thread.
     */
    long cpuFre = 0L;
    String screenResolution = "";
    int screenDpi = 0;
    int cameraCount = 0;
    long cameraMaxPixels = 0L;
    float cameraMaxZoom = 0f;
    int sensorCount = 0;
    String radioVersion = "";

    /**
     * The install id and its creation time live in a separate preferences file, tapad_device_info,
     * and are not part of the refresh cache.
     */
    String tapadnInstallId = "";
    long tapadnInstallTime = 0L;

    private ExtraInfo() {
        loadFromCache();
        initScreenInfo();
        // A failure while reading clears the id, so the block below creates a new one.
        try {
            tapadnInstallId = AppContextHolder.appContext.getSharedPreferences("tapad_device_info",
                    Context.MODE_PRIVATE).getString("fInstallId", "");
            tapadnInstallTime = AppContextHolder.appContext.getSharedPreferences("tapad_device_info",
                    Context.MODE_PRIVATE).getLong("fInstall", 0L);
        } catch (Exception ignored) {
            tapadnInstallId = "";
        }

        // A missing or empty id means a first run or unreadable storage. A random UUID and the
        // current time in milliseconds are then generated and persisted, so later constructions
        // read the same pair back.
        if (TextUtils.isEmpty(tapadnInstallId)) {
            try {
                tapadnInstallId = UUID.randomUUID().toString();
                tapadnInstallTime = System.currentTimeMillis();
                AppContextHolder.appContext.getSharedPreferences("tapad_device_info", Context.MODE_PRIVATE)
                        .edit().putString("fInstallId", tapadnInstallId).apply();
                AppContextHolder.appContext.getSharedPreferences("tapad_device_info", Context.MODE_PRIVATE)
                        .edit().putLong("fInstall", tapadnInstallTime).apply();
            } catch (Exception ignore) {}
        }

        // The probes run off the calling thread. saveToCache must come last so it stores the
        // freshly probed values rather than the cached ones.
        ThreadManager.asyncExecute(new Runnable() {
            @Override
            public void run() {
                cpuFre = readCpuMaxFrequency();
                initCameraInfo();
                initSensorInfo();
                initRadioVersion();
                saveToCache();
            }
        });
    }

    /**
     * Counts every camera id, then keeps the largest sensor pixel-array area and the largest
     * digital zoom across them. A camera whose characteristics can't be read still counts but adds
     * no pixel or zoom value. With no readable camera, both maxima are 0.
     */
    private void initCameraInfo() {
        try {
            CameraManager cameraManager = (CameraManager) AppContextHolder.appContext.getSystemService(Context.CAMERA_SERVICE);
            if (cameraManager != null) {
                String[] cameraIds = cameraManager.getCameraIdList();
                cameraCount = cameraIds.length;
                long maxPixels = 0;
                float maxZoom = 0;
                for (String id : cameraIds) {
                    try {
                        CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                        Size size = characteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
                        if (size != null) {
                            // Width and height are widened to long before multiplying so large
                            // sensors can't overflow int; a 4000x3000 array gives 12000000.
                            long pixels = (long) size.getWidth() * (long) size.getHeight();
                            if (pixels > maxPixels) {
                                maxPixels = pixels;
                            }
                        }
                        Float zoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
                        if (zoom != null && zoom > maxZoom) {
                            maxZoom = zoom;
                        }
                    } catch (CameraAccessException ignore) {}
                }
                // The maxima are assigned only after the loop, so the fields never hold a result
                // computed from only part of the cameras.
                cameraMaxPixels = maxPixels;
                cameraMaxZoom = maxZoom;
            }
        } catch (Exception ignored) {}
    }

    /**
     * A null or empty radio version leaves the field as it was loaded from the cache.
     */
    private void initRadioVersion() {
        try {
            String version = Build.getRadioVersion();
            if (version != null && !version.isEmpty()) {
                radioVersion = version;
            }
        } catch (Exception ignored) {}
    }

    /**
     * Screen metrics come from the app's resources on every construction and are never cached; a
     * 1080 by 2400 display yields "1080x2400".
     */
    private void initScreenInfo() {
        try {
            DisplayMetrics metrics = AppContextHolder.appContext.getResources().getDisplayMetrics();
            screenResolution = metrics.widthPixels + "x" + metrics.heightPixels;
            screenDpi = metrics.densityDpi;
        } catch (Exception ignored) {}
    }

    /**
     * Counts sensors of every type; a null list becomes 0.
     */
    private void initSensorInfo() {
        try {
            SensorManager sensorManager = (SensorManager) AppContextHolder.appContext.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
                sensorCount = sensors != null ? sensors.size() : 0;
            }
        } catch (Exception ignored) {}
    }

    /**
     * The defaults match the field initializers, so a first run or a storage failure leaves zeros
     * and empty strings.
     */
    private void loadFromCache() {
        try {
            SharedPreferences sp = AppContextHolder.appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            cpuFre = sp.getLong("extraInfo_cpuFre", 0L);
            cameraCount = sp.getInt("extraInfo_cameraCount", 0);
            cameraMaxPixels = sp.getLong("extraInfo_cameraMaxPixels", 0L);
            cameraMaxZoom = sp.getFloat("extraInfo_cameraMaxZoom", 0f);
            sensorCount = sp.getInt("extraInfo_sensorCount", 0);
            radioVersion = sp.getString("extraInfo_radioVersion", "");
        } catch (Exception ignored) {}
    }

    /**
     * Lazily creates the one shared instance. The first caller's thread runs the constructor's
     * cache read, screen read and install-id work, while the hardware probes follow in the
     * background.
     */
    public static synchronized ExtraInfo newInstance() {
        if (extraInfo == null) {
            synchronized (DeviceInfo.class) {
                if (extraInfo == null) {
                    extraInfo = new ExtraInfo();
                }
            }
        }
        return extraInfo;
    }

    /**
     * Prefers cpuinfo_max_freq and falls back to scaling_max_freq only when the first read gives
     * 0. Both files report kilohertz, so the value is stored as read.
     */
    private static long readCpuMaxFrequency() {
        long freq = readFrequencyFromFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
        if (freq > 0) return freq;
        return readFrequencyFromFile("/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq");
    }

    /**
     * Returns the first line parsed as a long, or 0 when the file is absent, empty, unreadable or
     * not numeric. The caller treats that 0 as a signal to try the next source.
     */
    private static long readFrequencyFromFile(String path) {
        try {
            File file = new File(path);
            if (!file.exists()) {
                return 0L;
            }
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line = reader.readLine();
            reader.close();
            if (line != null && !line.trim().isEmpty()) {
                return Long.parseLong(line.trim());
            }
        } catch (Exception ignored) {}
        return 0L;
    }

    /**
     * Persists only the probed values; the screen data and the install id are not written here.
     */
    private void saveToCache() {
        try {
            SharedPreferences.Editor editor = AppContextHolder.appContext
                .getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit();
            editor.putLong("extraInfo_cpuFre", cpuFre);
            editor.putInt("extraInfo_cameraCount", cameraCount);
            editor.putLong("extraInfo_cameraMaxPixels", cameraMaxPixels);
            editor.putFloat("extraInfo_cameraMaxZoom", cameraMaxZoom);
            editor.putInt("extraInfo_sensorCount", sensorCount);
            editor.putString("extraInfo_radioVersion", radioVersion);
            editor.apply();
        } catch (Exception ignored) {}
    }

    public String getTapadnInstallId() {
        return tapadnInstallId;
    }

    public long getTapadnInstallTime() {
        return tapadnInstallTime;
    }

    /**
     * Copies the current values into the caller's map under snake_case keys. Before the background
     * probe finishes, these are the cached or default values.
     */
    public void recordTrackingInitMap(final Map<String, Object> properties) {
        properties.put("cpu_fre", cpuFre);
        properties.put("screen_resolution", screenResolution);
        properties.put("screen_dpi", screenDpi);
        properties.put("camera_count", cameraCount);
        properties.put("camera_max_pixels", cameraMaxPixels);
        properties.put("camera_max_zoom", cameraMaxZoom);
        properties.put("sensor_count", sensorCount);
        properties.put("radio_version", radioVersion);
    }

    /**
     * Builds a payload of the media global settings plus the device fields under camelCase keys,
     * including the install id. Returns an empty string if building the JSON throws.
     */
    public String toJsonString() {
        String strValue = "";

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("media_global_settings", DirichletSdkImpl.getInstance().getMediaGlobalSettingsJson());

            jsonObject.put("cpuFre", cpuFre);
            jsonObject.put("screenResolution", screenResolution != null ? screenResolution : "");
            jsonObject.put("screenDpi", screenDpi);
            jsonObject.put("cameraCount", cameraCount);
            jsonObject.put("cameraMaxPixels", cameraMaxPixels);
            jsonObject.put("cameraMaxZoom", cameraMaxZoom);
            jsonObject.put("sensorCount", sensorCount);
            jsonObject.put("radioVersion", radioVersion != null ? radioVersion : "");
            jsonObject.put("installId", tapadnInstallId != null ? tapadnInstallId : "");

            strValue = jsonObject.toString();
        } catch (JSONException ex) { }

        return strValue;
    }
}
