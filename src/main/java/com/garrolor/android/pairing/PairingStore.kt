package com.garrolor.android.pairing

/**
 * Persistence for pairing state: installation nonce, pending link and session.
 */
interface PairingStore {
    /**
     * Any field of the returned snapshot may be null when nothing is stored for it.
     */
    fun read(): PairingSnapshot

    fun saveInstallationNonce(nonce: String)

    fun savePendingLink(pending: PendingDeviceLink)

    fun clearPendingLink()

    fun saveSession(session: DeviceSession)

    fun completeLink(session: DeviceSession)

    fun clearSession()

    fun clearAll()
}
