/*
 * Serializable request body with one session id, written under the key session_id and empty by
 * default.
 */
package com.taptap.sdk.compilance.bean.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class HeartbeatRequestParams(
    @SerialName("session_id")
    val sessionId: String = "",
)
