/*
 * Serializable request body with a name and an id card value; the id card is keyed as idcard.
 */
package com.taptap.sdk.compilance.bean.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class IdentityVerifyRequestParams(
    val name: String = "",

    @SerialName("idcard")
    val idCard: String = "",
)
