/*
 * Serializable real-name settings read from snake_case JSON keys; missing text stays null, and
 * manual authentication defaults to false.
 */
package com.taptap.sdk.compilance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RealNameConfig(
    @SerialName("real_name_text")
    val realNameText: RealNameText? = null,
    @SerialName("manual_auth_enable")
    val manualAuthEnable: Boolean = false,
)
