package com.garrolor.android.pairing

/**
 * Locally stored pairing state: the pending link, the active session and the
 * installation nonce, each of which may be absent.
 */
data class PairingSnapshot(
    val pendingLink: PendingDeviceLink? = null,
    val session: DeviceSession? = null,
    val installationNonce: String? = null,
)
