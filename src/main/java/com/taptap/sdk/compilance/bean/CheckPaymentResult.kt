/*
 * Holds a decoded payment-check reply with its title and description text.
 */
package com.taptap.sdk.compilance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class CheckPaymentResult(
    @SerialName("allow") var status: Boolean = false,
    var title: String = "",
    var description: String = "",
)
