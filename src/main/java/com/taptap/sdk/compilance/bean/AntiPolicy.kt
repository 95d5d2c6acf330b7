package com.taptap.sdk.compilance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The anti-addiction policy: "time_range" with model "local" is checked on the device. */
@Serializable
data class AntiPolicy(
    @SerialName("policy_active") val policyActive: String? = null,
    @SerialName("policy_model") val policyModel: String? = null,
)
