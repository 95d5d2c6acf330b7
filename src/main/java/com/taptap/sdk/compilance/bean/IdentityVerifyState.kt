package com.taptap.sdk.compilance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The server's answer on a user's identity: the compliance access token and the age limit. */
@Serializable
internal data class IdentityVerifyState(
    @SerialName("access_token") val accessToken: String = "",
    @SerialName("age_limit") val ageLimit: Int = -1,
)
