package com.taptap.sdk.compilance.bean

/** The signed-in user and the play seconds left, counted down locally and reset on each server sync. */
internal data class UserInfo(
    val userId: String,
    val ageLimit: Int,
    val accessToken: String?,
) {
    var remainTime: Int = 0
        private set

    fun updateRemainTime(seconds: Int) {
        remainTime -= seconds
    }

    fun resetRemainTime(seconds: Int) {
        remainTime = seconds
    }
}
