/*
 * Holds an update-check response read with kotlinx.serialization, where missing keys take the
 * empty or false defaults. It can check that the needed templates and version are present, build a
 * display line, and rewrite its template fields in place with the session id.
 */
package com.taptap.sdk.update.bean

import com.taptap.sdk.update.internal.UpdateTracker
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpdateResult(
    @SerialName("app_id") val appId: Int = 0,
    @SerialName("update_uri") var updateUri: String = "",
    @SerialName("update_uri_tpl") var updateUriTpl: String = "",
    @SerialName("update_url") val updateUrl: String = "",
    @SerialName("update_url_tpl") var updateUrlTpl: String = "",
    @SerialName("developer_name") val developerName: String = "",
    val links: List<UpdateFuncLink> = ArrayList(),
    val download: UpdateDownloadInfo? = null,
    val notify: Boolean = false,
) {
    fun isDataValid(): Boolean {
        // A null download also fails here, since isNullOrEmpty is true for null.
        if (updateUriTpl.isEmpty() ||
            updateUrlTpl.isEmpty() ||
            download?.urlTpl.isNullOrEmpty() ||
            download?.versionName.isNullOrEmpty()
        ) {
            return false
        }
        return true
    }

    fun getAppInfo(): String {
        if (download != null) {
            // For example, developer "Dev" with version "1.2" yields "Dev 版本号: 1.2".
            return "${developerName} 版本号: ${download.versionName}"
        } else {
            return developerName
        }
    }

    // Substitutes the "{SID}" placeholder (case-insensitive) in all URL templates with the current session id.
    fun updateSessionId() {
        val sessionId = UpdateTracker.getSessionId()
        updateUriTpl = updateUriTpl.replace("{SID}", sessionId, true)
        updateUrlTpl = updateUrlTpl.replace("{SID}", sessionId, true)
        download?.apply {
            // A null urlTpl is stored as "", which still fails isDataValid.
            this.urlTpl = urlTpl?.replace("{SID}", sessionId, true) ?: ""
        }
    }
}
