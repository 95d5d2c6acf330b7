/*
 * Static helpers for images and device state. saveBase64ToFile decodes Base64 into a file under
 * external storage, and bitmapToBase64 runs a bitmap through compressBitmap before encoding it as
 * JPEG Base64. compressBitmap only touches bitmaps whose allocation reaches 20000 KB, scaling them
 * down and lowering JPEG quality toward a size cap. The remaining methods report the SDK level,
 * the locale tag and network availability.
 */
package sdk.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public abstract class BitmapUtils {

    /**
     * 将base64格式文件保存在sd卡的指定文件夹
     * @param base64Data base64格式
     * @param folderName 指定文件夹
     * @param fileName 文件名
     * @throws IOException 异常
     */
    public static void saveBase64ToFile(String base64Data, String folderName, String fileName) throws IOException {
        byte[] fileBytes = Base64.decode(base64Data, Base64.DEFAULT);
        String SDPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String filePath = SDPath + "/" + folderName + "/" + fileName;
        // Canonical paths resolve ".." segments, so a name like "../x" that lands outside the
        // storage root fails the prefix check and throws before any file is opened.
        String basePath = new File(SDPath).getCanonicalPath() + File.separator;
        if (!new File(filePath).getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid file path: " + folderName + "/" + fileName);
        }
        FileOutputStream fileOutputStream = new FileOutputStream(filePath);
        try {
            fileOutputStream.write(fileBytes);
        } finally {
            fileOutputStream.close();
        }
    }

    /**
     * bitmap 转 base64 字符串
     * @param bitmap bitmap位图
     * @param wtime 压缩时计算目标大小的次数基准
     * @return base64字符串
     */
    public static String bitmapToBase64(Bitmap bitmap, int wtime) {
        String result;
        Bitmap bitmap1 = compressBitmap(bitmap, wtime);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The bitmap returned by compressBitmap is re-encoded at quality 100 here, so the cap
        // checked inside compressBitmap applies to its own encoding, not to this byte array.
        bitmap1.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();

        result = Base64.encodeToString(byteArray, Base64.NO_WRAP);
        return result;
    }

    /**
     * 压缩位图
     * @param image 位图信息
     * @param wtime 压缩时计算目标大小的次数基准
     * @return 位图信息
     */
    public static Bitmap compressBitmap(Bitmap image, int wtime) {
        long kb = getBitmapByteCount(image) / 1024;
        // Size here is the in-memory allocation; under 20000 KB (e.g. 2560x2000 at 4 bytes per
        // pixel is exactly 20000 KB) the input is returned as is.
        if (kb < 20000) {
            return image;
        }
        int height = image.getHeight();
        int weight = image.getWidth();
        // Each side shrinks to three quarters with integer division, e.g. 4000x3000 becomes
        // 3000x2250, which cuts the pixel count to 9/16.
        int newWidth = weight * 3 / 4;
        int newHeight = height * 3 / 4;
        Matrix matrix = new Matrix();
        matrix.postScale((float) newWidth / weight, (float) newHeight / height);
        Bitmap bitmap = Bitmap.createBitmap(image, 0, 0, weight, height, matrix, true);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        // The cap is 800 KB; for wtime above 5 it becomes 2400 / wtime, e.g. wtime 8 gives 300 KB.
        int maxFileSize = 800;
        if (wtime > 5) {
            maxFileSize = 2400 / wtime;
        }
        if (bos.toByteArray().length / 1024 > maxFileSize) {
            int reNum = 100;
            // Retries at quality 100, 90, ... 0, each time re-encoding from the scaled bitmap;
            // after the attempt at 0, reNum is -10 and the loop ends even if the output is still
            // over the cap.
            while (bos.toByteArray().length / 1024 > maxFileSize && reNum >= 0) {
                bos.reset();
                bitmap.compress(Bitmap.CompressFormat.JPEG, reNum, bos);
                reNum -= 10;
            }
        }

        ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
        return  BitmapFactory.decodeStream(bis, null, null);
    }

    /**
     * 获取bitmap字节数
     * @param bitmap bitmap
     * @return 字节数
     */
    public static int getBitmapByteCount(Bitmap bitmap) {
        return  bitmap.getAllocationByteCount();
    }

    /**
     * 获取sdk版本
     * @return 版本
     */
    public static String getSdkVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * 获取区域语言
     * @param context  上下文
     * @return 语言
     */
    public static String getLocale(Context context) {
        Resources resources = context.getResources();
        Locale locale;
        // Uses the first configured locale, giving tags such as "zh-CN"; getLocales needs API 24
        // or newer.
        locale = resources.getConfiguration().getLocales().get(0);

        return locale.getLanguage() + "-" + locale.getCountry();
    }

    /**
     * 网络是否可用
     * @param context 上下文
     * @return true:是否可用
     */
    public static boolean isNetworkAvailable(Context context)
    {
        boolean isNetworkAvailable = false;
        try{
            ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (mgr.getActiveNetworkInfo() != null) {
                isNetworkAvailable = mgr.getActiveNetworkInfo().isAvailable();
            }
        }catch (Exception e) {
            return isNetworkAvailable;
        }
        return isNetworkAvailable;
    }


}
