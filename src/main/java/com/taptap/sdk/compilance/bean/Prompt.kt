/*
 * Serializable prompt text whose button labels come from the JSON keys negative_button and
 * positive_button; any missing key decodes to null.
 */
package com.taptap.sdk.compilance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Prompt(
    val title: String? = null,
    val description: String? = null,
    @SerialName("negative_button")
    val negativeButtonText: String? = null,
    @SerialName("positive_button")
    val positiveButtonText: String? = null,
)
