package com.garrolor.android.pairing

import com.garrolor.android.cards.DeliveryGateway
import com.garrolor.android.handoff.HandoffGateway
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.text.Regex

class PairingRepository(
    private val api: PairingApi,
    private val store: PairingStore,
    private val clock: EpochClock,
) : DeliveryGateway, HandoffGateway {
    private val sessionMutex = Mutex()
    private val mutableConnectionStatus = MutableStateFlow(ConnectionStatus.IDLE)

    // Reuses the stored pending link or creates a new one; returns null once the device is connected.
    @Throws(PairingFailure::class)
    suspend fun ensureDeviceLink(forceNew: Boolean): PendingDeviceLink? = sessionMutex.withLock {
        val snapshot = readStore()
        if (snapshot.session != null) return@withLock null
        val now = clock.nowSeconds()
        snapshot.pendingLink
            ?.takeIf { !forceNew && it.expiresAtEpochSeconds > now }
            ?.let { return@withLock it }
        // A link that is forced out or expired is still checked with the server first, since it
        // may have been connected in the meantime.
        snapshot.pendingLink?.let { pending ->
            val status = try {
                api.deviceLinkStatus(pending.intentId, pending.pollToken)
            } catch (e: CancellationException) {
                // Coroutine cancellation is rethrown unchanged so it is not turned into a
                // PairingFailure.
                throw e
            } catch (e: Throwable) {
                // 410: the server no longer has this pending link, so drop it and start over.
                if (e.statusCode() == 410) {
                    clearPendingLink()
                    null
                } else {
                    throw e.toPairingFailure()
                }
            }
            when (status?.status) {
                "connected" -> {
                    storageCall { store.completeLink(status.toDeviceSession(clock.nowSeconds())) }
                    mutableConnectionStatus.value = ConnectionStatus.CHECKING
                    return@withLock null
                }
                "pending" -> return@withLock pending
                "expired" -> clearPendingLink()
                // A null status comes only from the 410 branch above.
                null -> clearPendingLink()
                else ->
                    throw PairingFailure("Сервер вернул некорректное состояние подключения.")
            }
        }
        // The nonce is created once and reused for every later link request.
        val installationNonce = snapshot.installationNonce ?: newInstallationNonce().also {
            saveInstallationNonce(it)
        }

        val created = remoteCall { api.createDeviceLink(installationNonce) }
        // The response is validated before anything is saved, so a malformed link is never stored;
        // expiresIn must be 1 to 600 seconds.
        if (!created.intentId.matches(OPAQUE_ID) ||
            !created.pollToken.matches(OPAQUE_ID) ||
            !DeviceLinkCode.isValid(created.code) ||
            created.expiresIn !in 1L..600L
        ) {
            throw PairingFailure("Сервер вернул некорректный код. Повторите позже.")
        }
        PendingDeviceLink(
            intentId = created.intentId,
            code = created.code,
            pollToken = created.pollToken,
            expiresAtEpochSeconds = now + created.expiresIn,
        ).also { savePendingLink(it) }
    }

    companion object {
        private val OPAQUE_ID = Regex("^[A-Za-z0-9_-]{32,512}$")
    }
}
