package com.garrolor.android.pairing

import com.garrolor.android.cards.DeliveryGateway
import com.garrolor.android.handoff.HandoffGateway
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PairingRepository(
    private val api: PairingApi,
    private val store: PairingStore,
    private val clock: EpochClock,
    private val storageDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : DeliveryGateway, HandoffGateway {
    private val sessionMutex = Mutex()
    private val secureRandom = SecureRandom()

    private val _connectionStatus = MutableStateFlow(ConnectionStatus.CHECKING)
    val connectionStatus: StateFlow<ConnectionStatus> = _connectionStatus.asStateFlow()

    // Reads the stored pairing state while holding the session lock.
    suspend fun snapshot(): PairingSnapshot = sessionMutex.withLock { readStore() }

    private companion object {
        /**
         * Upper bounds in seconds: 3600 is one hour for access, 600 is ten minutes for links.
         */
        const val MAX_ACCESS_TTL_SECONDS = 3600L
        const val MAX_LINK_TTL_SECONDS = 600L

        /**
         * Accepts 1 to 128 letters, digits, underscores or hyphens; the anchors force the whole
         * string to match, so empty or longer ids fail.
         */
        val OPAQUE_ID = Regex("^[A-Za-z0-9_-]{1,128}$")
    }
}
