/*
 * Persists the pairing state, which is the installation nonce, the pending device link and the
 * session, in one private preferences file. read decodes the stored JSON into a snapshot, and
 * every change goes through write, which commits and checks the result. All public methods
 * synchronize on the store instance, so within one process a read never interleaves with a write
 * from another thread.
 */
package com.garrolor.android.pairing

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.json.Json

/**
 * [PairingStore] in app-private shared preferences. The link and the session are kept as JSON;
 * every write is committed synchronously and a failed write throws.
 */
class SecurePairingStore(context: Context) : PairingStore {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * A missing key reads as null, but stored text that is not valid JSON for its type throws
     * during decoding.
     */
    @Synchronized
    override fun read(): PairingSnapshot = PairingSnapshot(
        pendingLink = preferences.getString(PENDING_LINK_KEY, null)?.let { Json.decodeFromString<PendingDeviceLink>(it) },
        session = preferences.getString(SESSION_KEY, null)?.let { Json.decodeFromString<DeviceSession>(it) },
        installationNonce = preferences.getString(NONCE_KEY, null),
    )

    @Synchronized
    override fun saveInstallationNonce(nonce: String) = write { putString(NONCE_KEY, nonce) }

    @Synchronized
    override fun savePendingLink(pending: PendingDeviceLink) =
        write { putString(PENDING_LINK_KEY, Json.encodeToString(pending)) }

    @Synchronized
    override fun clearPendingLink() = write { remove(PENDING_LINK_KEY) }

    @Synchronized
    override fun saveSession(session: DeviceSession) = write { putString(SESSION_KEY, Json.encodeToString(session)) }

    // The session replaces the pending link in one commit.
    @Synchronized
    override fun completeLink(session: DeviceSession) =
        write { putString(SESSION_KEY, Json.encodeToString(session)).remove(PENDING_LINK_KEY) }

    /**
     * Ending the session also drops any pending link, but the installation nonce is kept.
     */
    @Synchronized
    override fun clearSession() = write { remove(SESSION_KEY).remove(PENDING_LINK_KEY) }

    /**
     * Unlike clearSession, this also removes the installation nonce.
     */
    @Synchronized
    override fun clearAll() = write { clear() }

    private fun write(change: SharedPreferences.Editor.() -> SharedPreferences.Editor) {
        // commit returns false when the write fails, and check turns that into an
        // IllegalStateException for the caller.
        check(preferences.edit().change().commit())
    }

    private companion object {
        const val PREFERENCES_NAME = "pairing_state"
        const val NONCE_KEY = "installation_nonce"
        const val PENDING_LINK_KEY = "pending_link"
        const val SESSION_KEY = "session"
    }
}
