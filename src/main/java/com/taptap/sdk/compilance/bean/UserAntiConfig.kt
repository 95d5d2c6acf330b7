/*
 * Decodes a configuration object with kotlinx.serialization, reading JSON keys real_name,
 * anti_addiction, content_rating_check and local into nullable properties.
 */
package com.taptap.sdk.compilance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property defaults to null, so a JSON object that lacks any of these keys still decodes,
 * leaving that property null.
 */
@Serializable
data class UserAntiConfig(
    @SerialName("real_name")
    val realNameState: UserState? = null,
    @SerialName("anti_addiction")
    val antiAddiction: AntiPolicy? = null,
    @SerialName("content_rating_check")
    val ageCheckResult: AgeCheckResult? = null,
    val local: Local? = null,
)
