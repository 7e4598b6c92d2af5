/*
 * Server answer to creating a device link: the code the user sees, the poll token for status
 * checks, and a lifetime.
 */
package com.garrolor.android.pairing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceLinkResponse(
    @SerialName("intent_id") val intentId: String,
    val code: String,
    @SerialName("poll_token") val pollToken: String,
    @SerialName("expires_in") val expiresIn: Long,
)
