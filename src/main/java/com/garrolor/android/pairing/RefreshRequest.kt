/*
 * Serializable request body holding one refresh token, encoded under the refresh_token key.
 */
package com.garrolor.android.pairing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(
    @SerialName("refresh_token")
    val refreshToken: String,
)
