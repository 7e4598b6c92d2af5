package com.garrolor.android.pairing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Pairing status reported by the server: whether the device is connected and
 * whether push delivery is registered for it.
 */
@Serializable
data class PairingStatusResponse(
    val connected: Boolean,
    @SerialName("push_registered")
    val pushRegistered: Boolean = false,
)
