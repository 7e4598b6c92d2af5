package com.garrolor.android.pairing

import com.garrolor.android.cards.DeliveryEnvelope
import com.garrolor.android.cards.DeliveryGateway
import com.garrolor.android.handoff.HandoffGateway
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PairingRepository(
    private val api: PairingApi,
    private val clock: EpochClock,
    private val sessionMutex: Mutex = Mutex()
) : DeliveryGateway, HandoffGateway {

    /**
     * Refreshes an expired token before calling status. On an unauthorized status it refreshes
     * once and retries. Offline errors give Offline, and other errors are rethrown as pairing
     * failures.
     */
    private suspend fun validateStoredSession(): SessionValidation {
        var session = readStore().session ?: return SessionValidation.Revoked

        // Uses <= so a token expiring exactly now is refreshed rather than sent.
        if (session.accessExpiresAtEpochSeconds <= clock.nowSeconds()) {
            session = refreshSession(session) ?: return SessionValidation.Revoked
        }

        return try {
            classifyStatus(api.status(session.accessToken))
        } catch (throwable: Throwable) {
            if (!throwable.isUnauthorized()) {
                if (!throwable.isOffline()) throw throwable.toPairingFailure()
                return SessionValidation.Offline
            }
            val refreshed = refreshSession(session) ?: return SessionValidation.Revoked
            try {
                classifyStatus(api.status(refreshed.accessToken))
            } catch (retryError: Throwable) {
                if (!retryError.isUnauthorized()) {
                    if (!retryError.isOffline()) throw retryError.toPairingFailure()
                    return SessionValidation.Offline
                }
                // Still unauthorized after a fresh token: the pairing is gone.
                clearStore()
                SessionValidation.Revoked
            }
        }
    }

    /**
     * A disconnected pairing clears the store. A connected one without push registration still
     * needs delivery setup.
     */
    private suspend fun classifyStatus(response: PairingStatusResponse): SessionValidation {
        if (!response.connected) {
            clearStore()
            return SessionValidation.Revoked
        }
        return if (response.pushRegistered) SessionValidation.Valid else SessionValidation.DeliverySetupRequired
    }

    suspend fun revoke() {
        // Holding sessionMutex keeps the read, remote revoke and local clear together as one step.
        sessionMutex.withLock {
            val session = readStore().session
            if (session != null) {
                remoteCall { api.revoke(session.accessToken) }
            }
            // With no stored session, only local state is cleared.
            clearStore()
        }
    }

    override suspend fun nextDelivery(): DeliveryEnvelope? {
        return authenticatedDeviceCall(
            terminalMessage = "Публикация больше недоступна. Повторите её в ChatGPT.",
            failureMessage = "Не удалось получить карточки. Повторим позже."
        ) { accessToken ->
            api.deliveries(accessToken).delivery
        }
    }

}
