package com.taptap.sdk.kit.internal

import android.util.Log

/** Stand-in for the TapTap SDK kit's logger: writes to logcat. */
object TapLogger {
    @JvmStatic
    fun logi(tag: String, message: String) {
        Log.i(tag, message)
    }

    @JvmStatic
    fun loge(tag: String, message: String? = null, throwable: Throwable? = null) {
        Log.e(tag, message ?: "", throwable)
    }
}
