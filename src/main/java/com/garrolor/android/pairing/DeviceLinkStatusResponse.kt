package com.garrolor.android.pairing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Token fields are present only once the status is "connected". */
@Serializable
data class DeviceLinkStatusResponse(
    val status: String,
    @SerialName("token_type") val tokenType: String? = null,
    @SerialName("access_token") val accessToken: String? = null,
    @SerialName("refresh_token") val refreshToken: String? = null,
    @SerialName("expires_in") val expiresIn: Long? = null,
)
