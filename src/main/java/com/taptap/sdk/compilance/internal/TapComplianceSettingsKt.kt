/*
 * Builds a per-user storage name from the MD5 of the user id as UTF-8, then an underscore and a
 * fixed suffix.
 */
package com.taptap.sdk.compilance.internal

import android.text.TextUtils
import okio.ByteString.Companion.encode

internal fun getSPNameByUserId(userId: String = TapComplianceInternal.userId): String {
    return StringBuilder().apply {
        // An empty user id gives only the suffix, so that storage name is shared.
        if (!TextUtils.isEmpty(userId)) {
            append(userId.encode(Charsets.UTF_8).md5())
            append("_")
        }
        append("timing_file_suffix")
    }.toString()
}
