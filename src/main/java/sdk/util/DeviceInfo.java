/*
 * Collects device attributes once per process into a lazily created singleton. getInstance stores
 * the given context in the static appContext before constructing, because the constructor reads
 * it; later calls replace appContext but reuse the existing fields. The device ID is an MD5-based
 * hex string from buildDeviceId, persisted in the private preferences file so that later launches
 * read it back instead of rebuilding it. getImei keeps its own stored value in the same file.
 */
package sdk.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class DeviceInfo {
    /**
     * Created on the first getInstance call and reused afterwards; the constructor is private.
     */
    private static DeviceInfo instance = null;
    private static final String KEY_SHARED = "qk_cs_sdk";
    private static final String KEY_DEVICE_ID= "qk_cs_sdk_device_id";
    private static final String KEY_IMEI = "qk_cs_sdk_imei";
    /** 设备ID **/ private String deviceId = "";
    /** 机型 **/ private String model = "";
    /** 操作系统名 **/ private String osName = "";
    /** SDK version **/ private String sdkVersion= "";
    /** sim card国家区号 **/ private String simCountry = "";
    /** MAC地址 **/ private String macAddress = "";
    /** Android ID **/ private String androidId = "";
    /** 当前语言 **/ private String language = "";
    /** cpu信息 **/ private String cpuInfo = "";
    /** 总内存 **/ private String totalMemory = "";
    /** 可用内存 **/ private String availMemory = "";
    /** 屏幕分辨率宽 **/ private int screenWidth;
    /** 屏幕分辨率高 **/ private int screenHeight;
    /** 屏幕密度  **/ private float density;
    /** sim card是否已经读取完成 **/ private boolean simReady;
    /** ApplicationContext **/ private static Context appContext;

    private DeviceInfo() {

        // Only an empty stored ID triggers buildDeviceId; commit writes synchronously, so the ID
        // is on disk before the constructor continues.
        SharedPreferences sp = appContext.getSharedPreferences(KEY_SHARED, Context.MODE_PRIVATE);
        deviceId = sp.getString(KEY_DEVICE_ID , ""); //给予默认值：空
        if(TextUtils.isEmpty(deviceId)){
            deviceId = buildDeviceId(appContext);
            setDeviceId(deviceId);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(KEY_DEVICE_ID, deviceId);
            editor.commit();//提交修改
        }
        model = android.os.Build.MODEL;
        osName = "Android";
        sdkVersion = String.valueOf(Build.VERSION.SDK_INT);
        language = Locale.getDefault().getLanguage();

        TelephonyManager tm = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
        // SIM and network details are read once here, and the fields keep these values for the
        // life of the instance.
        simCountry = tm.getSimCountryIso();
        macAddress = getWifiMacAddress();
        cpuInfo = getCpuInfo();
        totalMemory = getTotalMemory(appContext);
        availMemory = getAvailMemory(appContext);
        simReady = (tm.getSimState() == TelephonyManager.SIM_STATE_READY);

        WindowManager windowManager = (WindowManager)appContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        // Metrics come from the default display at construction time and are not refreshed.
        windowManager.getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        density = dm.density;
    }

    public static String getAvailMemory(Context context) {
        long availableMegs = 0;
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            // 1M = (1024*1024)
            availableMegs = memoryInfo.availMem / (1024L * 1024L);
        } catch (Exception e){
            e.printStackTrace();
        }
        return  String.valueOf(availableMegs);
    }

    private String buildDeviceId(Context c) {
        MessageDigest m ;
        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null ;
        }
        // Build fields are concatenated with the IMEI, Android ID and serial; any empty part is
        // replaced by the literal text "null", so it still adds fixed characters to the hashed
        // string.
        String m_szDevIDShort = Build.BOARD + Build.BRAND + Build.CPU_ABI + Build.DEVICE + Build.DISPLAY + Build.ID + Build.MANUFACTURER;
        String imei = getImei(c);
        // getAndroidId also caches the value in the androidId field as a side effect.
        String androidId = getAndroidId(c);
        String serial = null;
        try{
            // SystemProperties is reached by reflection; get returns "unknown" when ro.serialno is
            // unset, and a failed lookup leaves serial null, which becomes "null" below.
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class, String.class);
            serial = (String)(get.invoke(clazz, "ro.serialno", "unknown"));
        } catch(Exception exception){
        }
        String m_szLongID = m_szDevIDShort + (TextUtils.isEmpty(imei)?"null":imei) + (TextUtils.isEmpty(androidId)?"null":androidId) + (TextUtils.isEmpty(serial)?"null":serial);
        m.update(m_szLongID.getBytes(),0,m_szLongID.length());
        byte p_md5Data[] = m.digest();
        String m_szUniqueID = new String();
        // Each of the 16 digest bytes becomes two hex digits; values up to 0xF get a leading 0,
        // e.g. 0x0A gives "0a", so the result is 32 characters, uppercased below.
        for (int i=0;i<p_md5Data.length;i++) {
            int b =  (0xFF & p_md5Data[i]);
            if (b <= 0xF){
                m_szUniqueID+="0";
            }
            m_szUniqueID += Integer.toHexString(b);
        }
        m_szUniqueID = m_szUniqueID.toUpperCase(Locale.ENGLISH);
        return m_szUniqueID;
    }

    public static DeviceInfo getInstance(Context context){
        // appContext is overwritten on every call, even when the instance already exists.
        appContext = context;
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }

    /** 获取总内存 */
    private String getTotalMemory(Context context) {
        String str1 = "/proc/meminfo";// 系统内存信息文件
        String str2 = null;
        long totalMemory = 0;
        BufferedReader localBufferedReader = null;
        try {
            localBufferedReader = new BufferedReader(new FileReader(str1), 8);
            // Only the first line is read, which is normally the MemTotal entry in kB.
            str2 = localBufferedReader.readLine();// 读取meminfo第一行，系统总内存大小
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (localBufferedReader != null) {
                try {
                    localBufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            // The text between ':' and the first 'k' is the number, e.g. "MemTotal: 3867688 kB"
            // gives 3867688, which is divided by 1024 to give 3777 MB; a null line or a parse
            // failure is caught and leaves 0.
            int begin = str2.indexOf(':');
            int end = str2.indexOf('k');
            str2 = str2.substring(begin + 1, end).trim();
            // kB 转 MB
            totalMemory = (long) (Integer.parseInt(str2) / 1024);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  String.valueOf(totalMemory);
    }

    private String getWifiMacAddress() {
        String mac = "";
        try {
            WifiManager wifiMgr = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            if (wifiMgr != null) {
                WifiInfo info = wifiMgr.getConnectionInfo();
                // An empty reported address, or any exception, returns an empty string.
                if(TextUtils.isEmpty(info.getMacAddress())) {
                    return "";
                } else {
                    mac = info.getMacAddress();
                }
            }
        } catch (Exception e) {
            return "";
        }
        return mac;
    }

    public String getAndroidId(Context context) {
        try {
            // Looked up once and kept in the field; failures return an empty string without
            // caching.
            if (TextUtils.isEmpty(androidId)) {
                androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
            }
            return androidId;
        } catch (Exception e) {
            return "";
        }
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getImei(Context context) {
        String imei = "";
        try {
            SharedPreferences sp = context.getSharedPreferences(KEY_SHARED, Context.MODE_PRIVATE);
            // The stored value is the fallback; a non-empty value from the reflective getDeviceId
            // call replaces it and is written back.
            imei = sp.getString(KEY_IMEI , ""); //给予默认值：空
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            Method getImeiMethod = tm.getClass().getMethod("getDeviceId");
            String imeiCache = (String)(getImeiMethod.invoke(tm));
            if (!TextUtils.isEmpty(imeiCache)) {
                imei = imeiCache;
            } else if (TextUtils.isEmpty(imei)){
                imei = "";
            }
            if (!TextUtils.isEmpty(imei)) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putString(KEY_IMEI, imei);
                editor.commit();//提交修改
            }
            Log.d("qk.ad.sdk.di","qk imei:" + imei);
        } catch (Exception e) {
            return "";
        }
        return imei;
    }

    public String getCpuInfo() {
        String cpuInfo = "";
        try {
            FileReader fr = new FileReader("/proc/cpuinfo");
            BufferedReader br = new BufferedReader(fr, 8192);
            // Splits the first line on whitespace and drops the first two tokens, e.g. "Processor
            // : AArch64 Processor rev 4" gives "AArch64 Processor rev 4"; only IOException is
            // caught.
            String[] cpuInfos = br.readLine().split("\\s+");
            for (int i = 2; i < cpuInfos.length; i++) {
                cpuInfo += cpuInfos[i];
                if (i < cpuInfos.length - 1) {
                    cpuInfo += " ";
                }
            }
            br.close();
        } catch (IOException e) {

        }
        return cpuInfo;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
