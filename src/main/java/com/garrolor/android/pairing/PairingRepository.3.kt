package com.garrolor.android.pairing

import com.garrolor.android.cards.DeliveryGateway
import com.garrolor.android.handoff.HandoffGateway
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Suspending operations that poll the device link and validate the stored session,
// updating the connection status as they run.
class PairingRepository(
    private val api: PairingApi,
    private val store: PairingStore,
    private val clock: EpochClock,
) : DeliveryGateway, HandoffGateway {
    /**
     * One lock serializes polling and validation, so store writes and status updates from the two
     * never interleave.
     */
    private val sessionMutex = Mutex()
    private val mutableConnectionStatus = MutableStateFlow(ConnectionStatus.CHECKING)

    suspend fun pollDeviceLink(): Boolean = sessionMutex.withLock {
        val pending = readStore().pendingLink ?: throw PairingFailure("Запросите новый код подключения.", reauthRequired = true)
        val statusResponse = try {
            api.deviceLinkStatus(pending.intentId, pending.pollToken)
        } catch (thrown: CancellationException) {
            // Rethrown as is so coroutine cancellation is not converted into a PairingFailure.
            throw thrown
        } catch (thrown: Throwable) {
            if (thrown.statusCode() == 410) {
                // A 410 means the code is gone; dropping the pending link makes the next poll
                // demand a new code.
                clearPendingLink()
                throw PairingFailure("Код истёк. Получите новый код.", reauthRequired = true)
            }
            throw thrown.toPairingFailure()
        }
        when (statusResponse.status) {
            "pending" -> false
            "expired" -> {
                clearPendingLink()
                throw PairingFailure("Код истёк. Получите новый код.", reauthRequired = true)
            }
            "connected" -> {
                val session = statusResponse.toDeviceSession(clock.nowSeconds())
                storageCall { store.completeLink(session) }
                // The new session is not yet validated, so the status stays CHECKING until
                // validateSession runs.
                mutableConnectionStatus.value = ConnectionStatus.CHECKING
                true
            }
            else -> throw PairingFailure("Сервер вернул некорректное состояние подключения.")
        }
    }

    suspend fun validateSession(): SessionValidation = sessionMutex.withLock {
        mutableConnectionStatus.value = ConnectionStatus.CHECKING
        try {
            val validation = validateStoredSession()
            mutableConnectionStatus.value = when (validation) {
                SessionValidation.Valid -> ConnectionStatus.CONNECTED
                SessionValidation.DeliverySetupRequired -> ConnectionStatus.DELIVERY_SETUP_REQUIRED
                SessionValidation.Revoked -> ConnectionStatus.NOT_CONNECTED
                SessionValidation.Offline -> ConnectionStatus.UNAVAILABLE
            }
            validation
        } catch (thrown: Throwable) {
            // Any failure, cancellation included, leaves UNAVAILABLE instead of a stuck CHECKING.
            mutableConnectionStatus.value = ConnectionStatus.UNAVAILABLE
            throw thrown
        }
    }

}
