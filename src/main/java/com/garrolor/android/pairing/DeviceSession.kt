package com.garrolor.android.pairing

import kotlinx.serialization.Serializable

/** The phone's stored credentials; the access token expires at the given epoch second. */
@Serializable
data class DeviceSession(
    val accessToken: String,
    val refreshToken: String,
    val accessExpiresAtEpochSeconds: Long,
)
