/*
 * Holds the compliance switches as a kotlinx-serializable options object, with showSwitchAccount
 * defaulting to false and useAgeRange to true. Its toString yields the JSON form built with the
 * shared TapJson instance.
 */
package com.taptap.sdk.compilance.option

import androidx.annotation.Keep
import com.taptap.sdk.core.TapTapSdkBaseOptions
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer

@Keep
@Serializable
public class TapTapComplianceOptions(
    public val showSwitchAccount: Boolean = false,
    public val useAgeRange:Boolean = true,
) : TapTapSdkBaseOptions {

    /**
     * Convert Options to json string, for SDK Internal used
     */
    override fun toString(): String {
        val result = try {
            val json = TapJson.json
            json.encodeToString(json.serializersModule.serializer<TapTapComplianceOptions>(), this)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
        // If encoding threw, the error has already been logged and result is null, so checkNotNull
        // throws IllegalStateException; toString never returns null but can fail.
        return checkNotNull(result)
    }
}
