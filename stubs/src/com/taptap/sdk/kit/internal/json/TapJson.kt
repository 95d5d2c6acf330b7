package com.taptap.sdk.kit.internal.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

/** Stand-in for the TapTap SDK kit's JSON helper (kotlinx.serialization); failures give null. */
object TapJson {
    val json = Json { ignoreUnknownKeys = true }

    inline fun <reified T> toJsonString(value: T): String? =
        runCatching { json.encodeToString(json.serializersModule.serializer<T>(), value) }.getOrNull()

    inline fun <reified T> fromJson(text: String?): T? = if (text.isNullOrEmpty()) null
    else runCatching { json.decodeFromString(json.serializersModule.serializer<T>(), text) }.getOrNull()
}
