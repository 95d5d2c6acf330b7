/*
 * Loads an OAID by reflectively calling a static getOAID(Context) method and caches the first
 * non-empty result, which getKey returns. Once a value is cached, load answers from the cache
 * without reflection.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Method;

/**
 * OAID 加载器。
 * 通过反射调用 TapDB 获取 OAID，结果缓存以避免重复请求。
 */
public final class OaidProvider implements NamedLoader {

    @Override
    @NonNull
    public String getKey() {
        // Empty until a load succeeds.
        return oaid;
    }

    @Override
    @NonNull
    public String getName() {
        return "TapDB";
    }

    /** 缓存的 OAID 值（空字符串表示尚未获取到有效结果）。 */
    public volatile String oaid = "";

    /**
     * 获取 OAID。若缓存已有值则直接回调；否则通过反射从 TapDB 加载。
     */
    @Override
    public void load(@NonNull Context context, @Nullable NamedLoader.Callback callback) {
        if (!TextUtils.isEmpty(oaid)) {
            if (callback != null) {
                callback.onResult(oaid);
            }
            return;
        }

        String tempOaid = "";
        try {
            // 使用 OaidResponseParser 进行参数校验/解析
            Class<?> aClass = Class.forName("com.tds.tapdb.internal.OaidHelper");
            Method getOaidMethod = aClass.getDeclaredMethod("getOAID", Context.class);
            getOaidMethod.setAccessible(true);
            // The null receiver works because getOAID is called as a static method; a null result
            // becomes an empty string.
            Object result = getOaidMethod.invoke(null, context);
            String raw = result == null ? "" : String.valueOf(result);
            String parsed = OaidResponseParser.parse(raw);
            // 若 raw 非空但解析失败，则视为无效结果
            tempOaid = (TextUtils.isEmpty(raw) || !TextUtils.isEmpty(parsed)) ? parsed : "";
        } catch (Exception ignored) {

        }

        // A failure leaves tempOaid empty, so the cache keeps its old value, while the callback
        // still receives the empty string.
        if (!TextUtils.isEmpty(tempOaid)) {
            oaid = tempOaid;
        }

        if (callback != null) {
            callback.onResult(tempOaid);
        }
    }
}
