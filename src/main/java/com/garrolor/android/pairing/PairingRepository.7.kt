package com.garrolor.android.pairing

import com.garrolor.android.cards.DeliveryGateway
import com.garrolor.android.handoff.HandoffGateway
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PairingRepository internal constructor(
    private var api: GarroLorApi,
    private val baseUrl: String,
    private val secureStore: SecureBlobStore,
    private val clock: EpochClock,
    private val ioDispatcher: CoroutineDispatcher,
) : DeliveryGateway, HandoffGateway {
    private val sessionMutex = Mutex()
    private val mutableSnapshot = MutableStateFlow<PairingSnapshot?>(null)
    private val mutableConnectionStatus = MutableStateFlow(ConnectionStatus.NOT_CONNECTED)

    // Runs a device call with the stored access token. A rejected token triggers one
    // session refresh and retry; if the retry is rejected too, the stored pairing is cleared.
    private suspend fun <T : Any> authenticatedDeviceCall(
        terminalMessage: String,
        failureMessage: String,
        block: suspend (String) -> T,
    ): T {
        // Holding the lock across the call, refresh and retry keeps concurrent calls from
        // refreshing the same session in parallel.
        sessionMutex.withLock {
            val current = readStore()
            val session = current.session
            if (session == null) {
                mutableConnectionStatus.value = ConnectionStatus.NOT_CONNECTED
                throw PairingFailure("Связь не найдена. Подключите телефон заново.", terminalError = true)
            }

            // Strict comparison: a token expiring exactly now is refreshed before use.
            val active = if (session.accessExpiresAtEpochSeconds > clock.nowSeconds()) {
                session
            } else {
                refreshSession(session) ?: throw PairingFailure("Связь больше не действует.", terminalError = true)
            }

            return try {
                block(active.accessToken)
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (error: Throwable) {
                if (!error.isUnauthorized()) {
                    // A missing status code counts as 0, so only offline errors and 5xx responses
                    // mark the connection unavailable.
                    if (error.isOffline()) mutableConnectionStatus.value = ConnectionStatus.UNAVAILABLE else if ((error.statusCode() ?: 0) >= 500) mutableConnectionStatus.value = ConnectionStatus.UNAVAILABLE
                    throw error.toSyncFailure(terminalMessage, failureMessage)
                }

                val refreshed = refreshSession(active)
                    ?: throw PairingFailure("Связь больше не действует.", terminalError = true)
                try {
                    block(refreshed.accessToken)
                } catch (cancel: CancellationException) {
                    throw cancel
                } catch (refreshError: Throwable) {
                    if (refreshError.isUnauthorized()) {
                        // Clearing here makes the next call fail early with no stored session.
                        clearStore()
                        throw PairingFailure("Связь больше не действует.", terminalError = true)
                    }
                    throw refreshError.toSyncFailure(terminalMessage, failureMessage)
                }
            }
        }
    }
}
