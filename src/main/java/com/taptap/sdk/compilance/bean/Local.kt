/*
 * A serializable holder for an optional time_range config, which stays null when the key is
 * absent.
 */
package com.taptap.sdk.compilance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Local(
    @SerialName("time_range")
    val timeRange: TimeRangeConfig? = null,
)
