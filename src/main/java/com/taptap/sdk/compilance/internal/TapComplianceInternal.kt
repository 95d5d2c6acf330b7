package com.taptap.sdk.compilance.internal

import com.taptap.sdk.compilance.TapTapComplianceCallback
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.exception.TapTapException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** The module's state: the current user id, the registered callback and the server calls. */
internal object TapComplianceInternal {
    /** The server's base URL comes from this setting (a system property). */
    const val SERVER_URL_SETTING = "taptap.compliance.url"

    @JvmField
    var userId: String = ""

    @JvmField
    var callback: TapTapComplianceCallback? = null

    private val client = OkHttpClient()

    fun getUserId(): String = userId

    fun notifyMessageInternal(code: Int, extras: Map<String, Any>? = null) {
        callback?.onComplianceResult(code, extras ?: emptyMap<String, Any>())
    }

    /** Calls the server on the current thread: GET, or POST with a JSON body; a non-2xx answer throws. */
    fun request(path: String, body: String? = null): String {
        val base = System.getProperty(SERVER_URL_SETTING) ?: throw TapTapException(-1, "$SERVER_URL_SETTING is not set")
        val builder = Request.Builder().url(base + path)
        if (body != null) builder.post(body.toRequestBody("application/json".toMediaType()))
        client.newCall(builder.build()).execute().use {
            val text = it.body?.string() ?: ""
            if (!it.isSuccessful) throw TapTapException(it.code, text)
            return text
        }
    }
}

internal fun logError(message: String, throwable: Throwable? = null) {
    TapLogger.loge("TapComplianceLog", message, throwable)
}
