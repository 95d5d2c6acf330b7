package com.taptap.sdk.compilance.bean

import kotlinx.serialization.Serializable

/** The content-rating check: false when the game's age limit excludes the user. */
@Serializable
data class AgeCheckResult(
    val allow: Boolean = true,
)
