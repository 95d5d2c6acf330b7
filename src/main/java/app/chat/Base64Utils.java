package app.chat;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public abstract class Base64Utils {

    /**
     * 将字符串按 UTF-8 编码成 BASE64 字符串，编码失败时返回 null
     * @param inputString 字符串
     * @return 字符串
     */
    public static String encodeBase64(String inputString) {
        try {
            return new String(Base64.encode(inputString.getBytes("utf-8"), android.util.Base64.DEFAULT));
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
