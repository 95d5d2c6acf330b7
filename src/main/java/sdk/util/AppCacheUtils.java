/*
 * Utility methods for an SDK host. sendToJs delivers a JSON object to a page's onNativeCallback
 * function as Base64 text, and a loading dialog covers large payloads. The other statics check
 * whether a package is installed, list asset names and measure cache usage. getCacheSize adds the
 * app's internal cache to its external cache (the latter only when external storage is mounted),
 * measuring each with the recursive getFolderSize, and formatSize then renders the total as
 * kilobytes.
 */
package sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Timer;

import org.json.JSONObject;

import sdk.ui.LoadingDialog;

public class AppCacheUtils {
    public static  AppCacheUtils instance = null;
    static Timer timer = new Timer();
    //发送js
    public static void sendToJs(final JSONObject jsonObject, final WebView tempWV, final Activity activity) {
        try {
            // 使用base64编码发送消息
            tempWV.post(new Runnable() {
                @Override
                public void run() {
                    // NO_WRAP keeps line breaks out of the encoded text, and Base64 output
                    // contains no quotes, so it fits inside the single-quoted JS string literal.
                    final String base64 = Base64.encodeToString(jsonObject.toString().getBytes(), Base64.NO_WRAP);
                    // The threshold is 512000 encoded characters; the evaluation callback calls
                    // dismiss whether or not the dialog was shown.
                    if (base64.length() > 500 * 1024) {
                        LoadingDialog.show(activity);
                    }
                    tempWV.evaluateJavascript("javascript:onNativeCallback('" + base64 + "')",
                            new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String value) {
                                    LoadingDialog.dismiss();
                                    Log.e("onNativeCallback", "onReceiveValue" + value);
                                }
                            });
                }
            });
        } catch (Exception e) {
            Log.e("QKCustomService", "Gamebox  调用JS方法出现异常：" + e.toString());
        }
    }

    //检测安装
    public static boolean isPackageInstalled(Context context, String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return false;
        }

        PackageInfo packageInfo = null;
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which leaves packageInfo null and the method returns false.
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return packageInfo != null;
    }
    //获取本地
    public static String[] listAssets(Context context, String path) {
        try {
            return context.getResources().getAssets().list(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    //清理缓存 ↓↓↓↓
    // 获取指定文件夹大小（递归）
    public static long getFolderSize(File file) {
        long size = 0;
        try {
            // A null argument or a plain file (for which listFiles gives null) throws inside the
            // try and is caught, so it adds 0 bytes.
            File[] fileList = file.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                // 如果下面还有文件
                if (fileList[i].isDirectory()) {
                    size = size + getFolderSize(fileList[i]);
                } else {
                    size = size + fileList[i].length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }
    // 转换文件大小（单位）
    public static String formatSize(double size) {
        // Below 1024 bytes the raw value gets a Byte suffix, e.g. 512.0 gives "512.0Byte";
        // otherwise kilobytes are rounded half-up to two places with no unit, e.g. 1536 gives
        // "1.50".
        double kiloByte = size / 1024;
        if (kiloByte < 1) {
            String symbol = "Byte";
            return size + symbol;
        }
        BigDecimal result1 = new BigDecimal(Double.toString(kiloByte));
        return result1.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();

    }
    public static AppCacheUtils getInstance() {
        if (instance == null) {
            instance = new AppCacheUtils();
        }
        return instance;
    }
    // 获取 Cache 的大小
    public static String getCacheSize(Context context) {
        String cacheSize = "";
        long size = getFolderSize(context.getCacheDir());
        // 外部存储已挂载时加上外部缓存
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            size += getFolderSize(context.getExternalCacheDir());
        }
        cacheSize = formatSize(size);
        return cacheSize;
    }
    //清理缓存 ↑↑↑↑
}
