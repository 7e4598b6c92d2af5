package com.garrolor.android.pairing

import kotlinx.serialization.Serializable

/**
 * A device link that has been started but not yet completed, with the code
 * shown to the user, the token used for polling and its expiry time.
 */
@Serializable
data class PendingDeviceLink(
    val intentId: String,
    val code: String,
    val pollToken: String,
    val expiresAtEpochSeconds: Long,
)
