/*
 * Holds a decoded play-check reply with its title and description text.
 */
package com.taptap.sdk.compilance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class CheckPlayResult(
    @SerialName("remain_time") var remainTime: Int = 0,
    var title: String = "",
    var description: String = ""
)
