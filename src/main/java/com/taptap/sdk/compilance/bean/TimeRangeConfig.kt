/*
 * Serializable time window with optional tip text and a list of holiday strings, read from
 * snake_case keys.
 */
package com.taptap.sdk.compilance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing start and end times become empty strings, while missing text and holidays become null.
 */
@Serializable
data class TimeRangeConfig(
    @SerialName("time_start")
    val timeStart: String? = "",
    @SerialName("time_end")
    val timeEnd: String? = "",
    @SerialName("text")
    val text: UITipsText? = null,
    @SerialName("holidays")
    val holidays: List<String>? = null,
)
