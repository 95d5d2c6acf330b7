package com.taptap.sdk.update.bean

import kotlinx.serialization.Serializable

// Stand-ins for the TapTap update SDK's beans that UpdateResult holds.

@Serializable
class UpdateFuncLink

@Serializable
data class UpdateDownloadInfo(var urlTpl: String? = null, val versionName: String? = null)
