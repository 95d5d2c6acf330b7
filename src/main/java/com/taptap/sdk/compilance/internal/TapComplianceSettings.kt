/*
 * Stores each user's access tokens, age limit and compliance config as strings in KVUtil under a
 * storage name from getSPNameByUserId, and holds the real-name config in KVUtil's default store.
 * Cache writes run inside runAsync, while reads and the two clear methods run directly on the
 * caller's thread. Reads and writes use the current user's storage name, but the clear methods
 * take an explicit userId. The rest converts timestamps into night-restriction seconds, date
 * strings and the title/description map for time-limit alerts.
 */
package com.taptap.sdk.compilance.internal

import android.text.TextUtils
import android.text.format.DateFormat
import com.taptap.sdk.compilance.bean.RealNameConfig
import com.taptap.sdk.compilance.bean.UserAntiConfig
import com.taptap.sdk.compilance.extensions.runAsync
import com.taptap.sdk.compilance.model.UserModel
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.utils.KVUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object TapComplianceSettings {
    private const val SP_KEY_USER_ACCESS_TOKEN = "access_token"
    private const val SP_KEY_USER_ACCESS_TOKEN_V2 = "access_token_v2"
    private const val SP_KEY_AGE_LIMIT = "age_limit"

    private const val SP_USER_ANTI_CONFIG_KEY = "userAntiConfigKey"

    private const val SP_KEY_REAL_NAME_CONFIG = "realNameTipKey"

    var realNameConfig: RealNameConfig? = null

    const val STRATEGY_LOCAL = "local"
    const val TIME_RANGE_MODE = "time_range"

    // 缓存accessToken(v2)
    fun cacheAccessTokenV2(accessToken: String) = runAsync {
        // An empty token is dropped so it cannot overwrite a cached v2 token.
        if (accessToken.isEmpty()) {
            return@runAsync
        }
        KVUtil.putString(SP_KEY_USER_ACCESS_TOKEN_V2, accessToken, getSPNameByUserId())
    }

    fun getCachedAccessTokenV2(): String {
        return KVUtil.getString(SP_KEY_USER_ACCESS_TOKEN_V2, "", getSPNameByUserId())
    }

    // 获取缓存的accessToken(v1)、ageLimit
    fun getCachedLegacyAccessToken(): Pair<String, Int> {
        // The value -1 means no age limit is stored, which is also what the clear methods write
        // back.
        val ageLimit = KVUtil.getInt(SP_KEY_AGE_LIMIT, -1, getSPNameByUserId())
        val accessToken = KVUtil.getString(SP_KEY_USER_ACCESS_TOKEN, "", getSPNameByUserId())
        return Pair(accessToken, ageLimit)
    }

    // 缓存用户合规配置信息
    fun cacheUserAntiConfig(config: UserAntiConfig) = runAsync {
        // If serialization returns null, an empty string is stored in place of the JSON.
        val json = TapJson.toJsonString(config) ?: ""
        KVUtil.putString(SP_USER_ANTI_CONFIG_KEY, json, getSPNameByUserId())
    }

    // 获取用户合规配置信息
    fun getCachedUserAntiConfig(): UserAntiConfig? {
        val json = KVUtil.getString(SP_USER_ANTI_CONFIG_KEY, "", getSPNameByUserId())
        return TapJson.fromJson(json)
    }

    fun cacheRealNameConfig(realNameConfig: RealNameConfig) = runAsync {
        val json = TapJson.toJsonString(realNameConfig)
        json?.let {
            // If serialization returns null, nothing is written and the previous config stays.
            KVUtil.putString(SP_KEY_REAL_NAME_CONFIG, it)
        }
    }

    fun getCachedRealNameConfig(): RealNameConfig? {
        val json = KVUtil.getString(SP_KEY_REAL_NAME_CONFIG, null)
        json?.let {
            if (json.isNotEmpty()) {
                return TapJson.fromJson(json)
            }
        }
        return null
    }

    /**
     * Resets the v1 token, v2 token, compliance config and age limit of the given user. The
     * real-name config is not touched.
     */
    fun clearAllCachedToken(userId: String) {
        KVUtil.putString(SP_KEY_USER_ACCESS_TOKEN, "", getSPNameByUserId(userId))
        KVUtil.putString(SP_KEY_USER_ACCESS_TOKEN_V2, "", getSPNameByUserId(userId))
        KVUtil.putString(SP_USER_ANTI_CONFIG_KEY, "", getSPNameByUserId(userId))
        KVUtil.putInt(SP_KEY_AGE_LIMIT, -1, getSPNameByUserId(userId))
    }

    /**
     * Only the v1 token and age limit are reset. The v2 token and compliance config remain.
     */
    fun clearLegacyCachedToken(userId: String) {
        KVUtil.putString(SP_KEY_USER_ACCESS_TOKEN, "", getSPNameByUserId(userId))
        KVUtil.putInt(SP_KEY_AGE_LIMIT, -1, getSPNameByUserId(userId))
    }

    /**
     * The window is built on the timestamp's own date. With start "22:00", end "23:59" and a time
     * of 23:00, the result is 3540 seconds. If the end is earlier than the start, the range is
     * empty and the result is 0. A parse error also gives 0.
     */
    fun getTimeToNightStrict(
        nightStrictStartTime: String,
        nightStrictEndTime: String,
        timeStamp: Long
    ): Int {
        try {
            val nowTime = Date(timeStamp)
            val sdf = SimpleDateFormat("yyyy-MM-dd")
            val now = sdf.format(nowTime)
            val sdetailTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")

            val startStrictTimeStr = "$now $nightStrictStartTime"
            val endStrictTimeStr = "$now $nightStrictEndTime"

            // A null parse result becomes 0L, which leaves the window empty or out of range.
            val startTimeStamp = sdetailTimeFormat.parse(startStrictTimeStr)?.time ?: 0L
            val endTimeSamp = sdetailTimeFormat.parse(endStrictTimeStr)?.time ?: 0L
            return when {
                timeStamp in startTimeStamp..endTimeSamp -> ((endTimeSamp - timeStamp) / 1000).toInt()
                else -> 0
            }
        } catch (ignore: Throwable) {
            //ignore
        }
        return 0
    }

    /**
     * Under 60 seconds, the placeholder becomes the seconds and "分钟" becomes "秒", but only from
     * the placeholder onward. Otherwise the minutes are rounded up, so 61 seconds becomes 2.
     */
    fun getRestTime(description: String, timeRemaining: Int): String {
        return when {
            timeRemaining < 60 -> {
                // 秒
                val index = description.indexOf("# \${remaining} #")
                if (index < 0) {
                    description
                } else description.substring(0, index) + description.substring(index)
                    .replace("# \${remaining} #", "$timeRemaining")
                    .replace("分钟", "秒")
            }
            else -> {
                val minutes = Math.ceil((timeRemaining * 1.0 / 60)).toInt()
                description.replace("# \${remaining} #", "$minutes")
            }
        }
    }

    fun generateAlertMessage(
        timeRemaining: Int,
        title: String?,
        description: String?
    ): MutableMap<String, Any> {
        var retTitle = title
        var retDescription = description
        // The fallback runs if either text is empty, and then it replaces both from the current
        // user's local time-range text.
        if (TextUtils.isEmpty(retTitle) || TextUtils.isEmpty(retDescription)) {
            //说明服务器没有返回title或将述，直接使用默认引导语
            val userAntiConfig = UserModel.currentUserAntiConfig
            val strategyHandleText =
                userAntiConfig?.local?.timeRange?.text
            // Zero or negative time uses the reject texts. Positive time uses the allow texts with
            // the remaining time filled in.
            if (timeRemaining <= 0) {
                retTitle = strategyHandleText?.reject?.title
                retDescription = strategyHandleText?.reject?.description
            } else {
                retTitle = strategyHandleText?.allow?.title
                val description = strategyHandleText?.allow?.description ?: ""
                retDescription = getRestTime(description, timeRemaining)
            }
        }

        // Missing texts become empty strings, so the map always has both keys.
        return hashMapOf<String, Any>().apply {
            put("title", retTitle ?: "")
            put("description", retDescription ?: "")
        }
    }

    fun getFullTime(timeStamp: Long): String {
        return try {
            DateFormat.format(
                "yyyy-MM-dd HH:mm:ss", Date(timeStamp)
            ).toString()
        } catch (ignore: Throwable) {
            ""
        }
    }

    fun isHoliday(curTime: Long): Boolean {
        // The date is formatted as yyyy-MM-dd and matched exactly against the strings in
        // holidaySet.
        val curDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(curTime)
        return curDate in UserModel.holidaySet
    }


}
