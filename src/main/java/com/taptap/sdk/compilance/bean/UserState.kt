package com.taptap.sdk.compilance.bean

import kotlinx.serialization.Serializable

/** The user's real-name state in UserAntiConfig; nothing reads its fields. */
@Serializable
class UserState
