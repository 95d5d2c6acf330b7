/*
 * Serializable tip texts for the allow and reject outcomes; each defaults to null.
 */
package com.taptap.sdk.compilance.bean

import kotlinx.serialization.Serializable

@Serializable
data class UITipsText(
    val allow: TipsDesc? = null, //通过
    val reject: TipsDesc? = null //拒绝
)
