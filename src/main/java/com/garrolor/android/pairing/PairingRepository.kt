/*
 * Keeps this phone's pairing with the server and runs every authenticated device call. The pairing
 * state lives in PairingStore: an installation nonce, a pending link (code, intent id, poll token,
 * expiry) and, once connected, a DeviceSession. A link is created by ensureDeviceLink, confirmed
 * by pollDeviceLink and checked by validateSession. After that, the delivery, catalog, handoff and
 * push calls all go through authenticatedDeviceCall, which refreshes the token when it has expired
 * or is rejected. All of these hold one Mutex, so store changes and token refreshes never
 * interleave, and connectionStatus reports the result of each step to observers.
 */
package com.garrolor.android.pairing

import com.garrolor.android.cards.AppliedReceiptResponse
import com.garrolor.android.cards.DeliveryEnvelope
import com.garrolor.android.cards.DeliveryGateway
import com.garrolor.android.handoff.CatalogFingerprint
import com.garrolor.android.handoff.HandoffGateway
import com.garrolor.android.handoff.HandoffRequestEnvelope
import com.garrolor.android.handoff.HandoffUploadRequest
import com.garrolor.android.handoff.HandoffUploadStack
import com.garrolor.android.handoff.StackCatalogEntry
import com.garrolor.android.handoff.StackCatalogRequest
import com.garrolor.android.handoff.StackCatalogResponse
import com.garrolor.android.handoff.StackCatalogStateResponse
import com.garrolor.android.push.PushInstallationId
import java.io.IOException
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * The terminal message shared by the three handoff calls; toSyncFailure uses it only for a 404 or
 * 410 answer.
 */
private const val HandoffUnavailableMessage = "Запрос карточек больше недоступен. Повторите его в ChatGPT."

/**
 * Implements both gateways, so delivery, catalog and handoff code reach the server only through
 * the session handling below. Store access runs on storageDispatcher, which defaults to
 * Dispatchers.IO.
 */
class PairingRepository(
    private val api: PairingApi,
    private val store: PairingStore,
    private val clock: EpochClock,
    private val storageDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : DeliveryGateway, HandoffGateway {
    /**
     * Held by every public path that reads or changes the stored session. Kotlin's Mutex is not
     * reentrant, so code already holding it calls the private helpers and never another locking
     * method.
     */
    private val sessionMutex = Mutex()
    /**
     * Used only to make the installation nonce.
     */
    private val secureRandom = SecureRandom()

    /**
     * Starts as CHECKING and goes back to CHECKING after a link completes, until validateSession
     * reports the outcome.
     */
    private val mutableConnectionStatus = MutableStateFlow(ConnectionStatus.CHECKING)
    val connectionStatus: StateFlow<ConnectionStatus> = mutableConnectionStatus.asStateFlow()

    // Reads the stored pairing state while holding the session lock.
    suspend fun snapshot(): PairingSnapshot = sessionMutex.withLock { readStore() }

    // Reuses the stored pending link or creates a new one; returns null once the device is connected.
    @Throws(PairingFailure::class)
    suspend fun ensureDeviceLink(forceNew: Boolean): PendingDeviceLink? = sessionMutex.withLock {
        // If a session already exists, no link is needed and the caller gets null.
        val snapshot = readStore()
        if (snapshot.session != null) return@withLock null
        val now = clock.nowSeconds()
        // A stored link is reused only when it is not forced and its expiry is still in the
        // future. For example, a link that expires at 1600 is reused at now=1500 but not at
        // now=1600.
        snapshot.pendingLink
            ?.takeIf { !forceNew && it.expiresAtEpochSeconds > now }
            ?.let { return@withLock it }
        // Reached with a forced or expired local link. The server is asked first, because the code
        // may already have been entered; a "pending" answer returns the stored link unchanged.
        snapshot.pendingLink?.let { pending ->
            val status = try {
                api.deviceLinkStatus(pending.intentId, pending.pollToken)
            } catch (e: CancellationException) {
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
            // A null status means the 410 branch above has already dropped the link. That case,
            // like "expired", falls through to create a new link.
            when (status?.status) {
                "connected" -> {
                    storageCall { store.completeLink(status.toDeviceSession(clock.nowSeconds())) }
                    mutableConnectionStatus.value = ConnectionStatus.CHECKING
                    return@withLock null
                }
                "pending" -> return@withLock pending
                "expired" -> clearPendingLink()
                null -> clearPendingLink()
                else ->
                    throw PairingFailure("Сервер вернул некорректное состояние подключения.")
            }
        }
        // The nonce is made once and saved before the create call, so every later link from this
        // installation sends the same value. It is 32 random bytes, which URL-safe Base64 without
        // padding turns into 43 characters.
        val installationNonce = snapshot.installationNonce ?: newInstallationNonce().also {
            saveInstallationNonce(it)
        }

        // remoteCall turns any network or HTTP error into a PairingFailure, while cancellation
        // passes through.
        val created = remoteCall { api.createDeviceLink(installationNonce) }
        // Nothing is saved unless the intent id and poll token have 32 to 512 URL-safe characters,
        // the code passes DeviceLinkCode, and the lifetime is 1 to 600 seconds.
        if (!created.intentId.matches(LINK_OPAQUE_ID) ||
            !created.pollToken.matches(LINK_OPAQUE_ID) ||
            !DeviceLinkCode.isValid(created.code) ||
            created.expiresIn !in 1L..MAX_LINK_TTL_SECONDS
        ) {
            throw PairingFailure("Сервер вернул некорректный код. Повторите позже.")
        }
        // The expiry is counted from the time read before the network call. With now=1000 and
        // expiresIn=300, the link is valid until 1300.
        PendingDeviceLink(
            intentId = created.intentId,
            code = created.code,
            pollToken = created.pollToken,
            expiresAtEpochSeconds = now + created.expiresIn,
        ).also { savePendingLink(it) }
    }

    // Suspending operations that poll the device link and validate the stored session,
    // updating the connection status as they run.
    suspend fun pollDeviceLink(): Boolean = sessionMutex.withLock {
        // With no pending link there is nothing to poll, so the caller must request a new code.
        val pending = readStore().pendingLink ?: throw PairingFailure("Запросите новый код подключения.", restartRequired = true)
        val statusResponse = try {
            // Unlike ensureDeviceLink, a 410 here is an error the user sees, and the link is
            // cleared first so the next ensureDeviceLink creates a fresh one.
            api.deviceLinkStatus(pending.intentId, pending.pollToken)
        } catch (thrown: CancellationException) {
            throw thrown
        } catch (thrown: Throwable) {
            if (thrown.statusCode() == 410) {
                clearPendingLink()
                throw PairingFailure("Код истёк. Получите новый код.", restartRequired = true)
            }
            throw thrown.toPairingFailure()
        }
        // Returns false while the code is still waiting and true once the session has been stored.
        // Any other status is treated as a malformed reply.
        when (statusResponse.status) {
            "pending" -> false
            "expired" -> {
                clearPendingLink()
                throw PairingFailure("Код истёк. Получите новый код.", restartRequired = true)
            }
            "connected" -> {
                val session = statusResponse.toDeviceSession(clock.nowSeconds())
                storageCall { store.completeLink(session) }
                mutableConnectionStatus.value = ConnectionStatus.CHECKING
                true
            }
            else -> throw PairingFailure("Сервер вернул некорректное состояние подключения.")
        }
    }

    suspend fun validateSession(): SessionValidation = sessionMutex.withLock {
        // Observers see CHECKING for the whole time the session is being checked, including any
        // refresh.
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
            mutableConnectionStatus.value = ConnectionStatus.UNAVAILABLE
            throw thrown
        }
    }

    private suspend fun validateStoredSession(): SessionValidation {
        // With no stored session there is nothing to check, so the result is reported as Revoked.
        var session = readStore().session ?: return SessionValidation.Revoked

        // An expired token is refreshed before the status call. If the refresh is rejected, the
        // store has already been cleared by refreshSession.
        if (session.accessExpiresAtEpochSeconds <= clock.nowSeconds()) {
            session = refreshSession(session) ?: return SessionValidation.Revoked
        }

        return try {
            classifyStatus(api.status(session.accessToken))
        } catch (throwable: Throwable) {
            // Only a 401 earns a refresh and retry. An IOException means Offline and keeps the
            // store; any other error becomes a PairingFailure.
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
     * A server that no longer reports the device as connected clears the local pairing. A
     * connected device without push registration needs delivery setup.
     */
    private suspend fun classifyStatus(response: PairingStatusResponse): SessionValidation {
        if (!response.connected) {
            clearStore()
            return SessionValidation.Revoked
        }
        return if (response.pushRegistered) SessionValidation.Valid else SessionValidation.DeliverySetupRequired
    }

    suspend fun revoke() {
        sessionMutex.withLock {
            val session = readStore().session
            if (session != null) {
                // If the server revoke fails, remoteCall throws before clearStore runs, so the
                // local pairing is kept and the call can be retried.
                remoteCall { api.revoke(session.accessToken) }
            }
            clearStore()
        }
    }

    /**
     * Returns null when the server's response carries no delivery.
     */
    override suspend fun nextDelivery(): DeliveryEnvelope? {
        return authenticatedDeviceCall(
            terminalMessage = "Публикация больше недоступна. Повторите её в ChatGPT.",
            failureMessage = "Не удалось получить карточки. Повторим позже."
        ) { accessToken ->
            api.deliveries(accessToken).delivery
        }
    }

    override suspend fun acknowledgeApplied(eventId: String, outcome: String?): AppliedReceiptResponse {
        // The event id is checked against OPAQUE_ID (1 to 128 URL-safe characters) before any
        // network call.
        validateOpaqueId(eventId)
        return authenticatedDeviceCall(
            terminalMessage = "Публикация больше недоступна. Повторите её в ChatGPT.",
            failureMessage = "Не удалось подтвердить сохранение карточек. Повторим позже.",
        ) { accessToken ->
            api.acknowledgeApplied(accessToken, eventId, outcome)
        }
    }

    override suspend fun isStackCatalogCurrent(fingerprint: String): Boolean {
        if (!CatalogFingerprint.isValid(fingerprint)) {
            throw PairingFailure("Локальный список стеков повреждён.")
        }
        val state = authenticatedDeviceCall(
            terminalMessage = "Каталог больше недоступен. Подключите телефон заново.",
            failureMessage = "Не удалось проверить список стеков. Повторим позже.",
        ) { accessToken ->
            api.stackCatalogState(accessToken)
        }
        // Only "ready" and "waiting_for_phone" are accepted states. The catalog counts as current
        // only when it is ready and the server's fingerprint matches exactly, so
        // "waiting_for_phone" gives false.
        if (state.catalogState !in setOf("ready", "waiting_for_phone")) {
            throw PairingFailure("Сервер вернул некорректное состояние каталога.")
        }
        return state.catalogState == "ready" && state.catalogFingerprint == fingerprint
    }

    override suspend fun replaceStackCatalog(
        stacks: List<StackCatalogEntry>,
        fingerprint: String,
    ): Int {
        if (!CatalogFingerprint.isValid(fingerprint)) {
            throw PairingFailure("Локальный список стеков повреждён.")
        }
        // One random upload id ties every page of this upload together on the server.
        val uploadId = UUID.randomUUID().toString()
        // An empty catalog is still uploaded as a single empty page.
        val batches = stacks.chunked(100).ifEmpty { listOf(emptyList()) }
        var accepted = 0
        batches.forEachIndexed { index, batch ->
            val complete = index == batches.lastIndex
            val request = StackCatalogRequest(
                stacks = batch,
                uploadId = uploadId,
                pageIndex = index,
                isLast = complete,
                catalogFingerprint = fingerprint,
            )
            val response = authenticatedDeviceCall(
                terminalMessage = "Каталог больше недоступен. Подключите телефон заново.",
                failureMessage = "Не удалось синхронизировать список стеков. Повторим позже.",
            ) { accessToken ->
                api.replaceStackCatalog(accessToken, request)
            }
            // The server's stackCount must equal the running total. In the 250 example, it must
            // answer 100 and "uploading", then 200 and "uploading", then 250 and "ready"; an empty
            // catalog must answer 0 and "ready".
            accepted += batch.size
            val expectedState = if (complete) "ready" else "uploading"
            if (response.stackCount != accepted || response.catalogState != expectedState) {
                throw PairingFailure("Сервер не подтвердил полный список стеков.")
            }
        }
        return accepted
    }

    override suspend fun pendingHandoff(): HandoffRequestEnvelope? =
        authenticatedDeviceCall(HandoffUnavailableMessage, "Не удалось проверить запрос ChatGPT. Повторим позже.") { accessToken ->
            api.cardRequests(accessToken).request
        }

    override suspend fun uploadHandoff(requestId: String, stack: HandoffUploadStack): String {
        // Like eventId, the request id must match OPAQUE_ID before it is sent. The return value is
        // the package state the server reports.
        validateOpaqueId(requestId)
        return authenticatedDeviceCall(HandoffUnavailableMessage, "Не удалось передать стек. Повторим позже.") { accessToken ->
            api.uploadHandoff(accessToken, requestId, HandoffUploadRequest(stack)).packageState
        }
    }

    override suspend fun markStackMissing(requestId: String): String {
        validateOpaqueId(requestId)
        // Returns the request state the server reports after the stack is marked missing.
        return authenticatedDeviceCall(HandoffUnavailableMessage, "Не удалось сообщить об отсутствии стека. Повторим позже.") { accessToken ->
            api.markStackMissing(accessToken, requestId).requestState
        }
    }

    suspend fun registerPush(installationId: String) {
        // An invalid installation id fails locally, without contacting the server.
        if (!PushInstallationId.isValid(installationId)) {
            throw PairingFailure("Не удалось зарегистрировать доставку.")
        }
        val response = authenticatedDeviceCall("Доставка больше не действует. Подключите телефон заново.", "Не удалось настроить доставку. Повторим позже.") { accessToken ->
            api.registerPush(accessToken, installationId)
        }
        // A successful HTTP reply is not enough: the server must also confirm the registration in
        // its body.
        if (!response.registered) throw PairingFailure("Сервер не подтвердил доставку.")
    }

    /**
     * Removes only the pending link. Any stored session is left untouched.
     */
    suspend fun clearPendingLink() {
        storageCall { store.clearPendingLink() }
    }

    // Returns null when the server rejected the refresh token and the stored link was cleared.
    private suspend fun refreshSession(session: DeviceSession): DeviceSession? =
        try {
            // Callers shown here hold sessionMutex when they call this, so two refreshes never use
            // the same refresh token at once. A successful refresh saves the new session right
            // away.
            val response = api.refresh(session.refreshToken)
            response.toDeviceSession(clock.nowSeconds()).also { saveSession(it) }
        } catch (error: Throwable) {
            when {
                error.isUnauthorized() -> {
                    clearStore()
                    null
                }
                error.isOffline() -> {
                    // Going offline keeps the stored pairing, marks the status UNAVAILABLE and
                    // stops the caller with a failure instead of returning null.
                    mutableConnectionStatus.value = ConnectionStatus.UNAVAILABLE
                    throw PairingFailure("Нет сети. Сохранённая связь не удалена.")
                }
                else -> throw error.toPairingFailure()
            }
        }

    // Runs a device call with the stored access token. A rejected token triggers one
    // session refresh and retry; if the retry is rejected too, the stored pairing is cleared.
    private suspend fun <T> authenticatedDeviceCall(
        terminalMessage: String,
        failureMessage: String,
        block: suspend (String) -> T,
    ): T {
        // The lock is held across the network call as well, so device calls, refreshes and store
        // changes run one at a time.
        sessionMutex.withLock {
            val session = readStore().session
            if (session == null) {
                mutableConnectionStatus.value = ConnectionStatus.NOT_CONNECTED
                throw PairingFailure("Связь не найдена. Подключите телефон заново.", restartRequired = true)
            }

            // The token is used only while its expiry is strictly later than now; at the exact
            // expiry second it is refreshed first.
            val active = if (session.accessExpiresAtEpochSeconds > clock.nowSeconds()) {
                session
            } else {
                refreshSession(session) ?: throw PairingFailure("Связь больше не действует.", restartRequired = true)
            }

            return try {
                block(active.accessToken)
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (error: Throwable) {
                if (!error.isUnauthorized()) {
                    // Offline errors and status codes of 500 or more mark the connection
                    // UNAVAILABLE. Other codes, such as 404 or 429, leave the status as it was.
                    if (error.isOffline()) mutableConnectionStatus.value = ConnectionStatus.UNAVAILABLE else if ((error.statusCode() ?: 0) >= 500) mutableConnectionStatus.value = ConnectionStatus.UNAVAILABLE
                    throw error.toSyncFailure(terminalMessage, failureMessage)
                }

                // A token that looked valid but was rejected gets exactly one refresh and one
                // retry.
                val refreshed = refreshSession(active)
                    ?: throw PairingFailure("Связь больше не действует.", restartRequired = true)
                try {
                    block(refreshed.accessToken)
                } catch (cancel: CancellationException) {
                    throw cancel
                } catch (refreshError: Throwable) {
                    if (refreshError.isUnauthorized()) {
                        clearStore()
                        throw PairingFailure("Связь больше не действует.", restartRequired = true)
                    }
                    throw refreshError.toSyncFailure(terminalMessage, failureMessage)
                }
            }
        }
    }

    
    private suspend fun readStore(): PairingSnapshot = storageCall { store.read() }
    private suspend fun savePendingLink(pending: PendingDeviceLink) = storageCall { store.savePendingLink(pending) }
    private suspend fun saveInstallationNonce(nonce: String) = storageCall { store.saveInstallationNonce(nonce) }
    private suspend fun saveSession(session: DeviceSession) = storageCall { store.saveSession(session) }
    /**
     * Clears only the session through the store and marks the phone NOT_CONNECTED. Every path that
     * detects revocation goes through here.
     */
    private suspend fun clearStore() {
        storageCall { store.clearSession() }
        mutableConnectionStatus.value = ConnectionStatus.NOT_CONNECTED
    }

    /**
     * Used for pairing-setup calls, whose errors map to the pairing messages instead of the sync
     * messages.
     */
    private suspend fun <T> remoteCall(block: suspend () -> T): T = try {
        block()
    } catch (error: Throwable) {
        if (error is CancellationException) throw error
        throw error.toPairingFailure()
    }

    /**
     * Store work runs on storageDispatcher. Cancellation and PairingFailure pass through, and any
     * other Exception becomes one generic storage failure; a Throwable that is not an Exception
     * propagates unchanged.
     */
    private suspend fun <T> storageCall(block: () -> T): T = try {
        withContext(storageDispatcher) { block() }
    } catch (error: CancellationException) {
        throw error
    } catch (error: PairingFailure) {
        throw error
    } catch (_: Exception) {
        throw PairingFailure("Не удалось сохранить защищённое состояние на телефоне.")
    }

    /**
     * The fields of a link status reply are nullable, so each one is checked before a session is
     * built. The token type must be exactly "Bearer", both tokens must be non-blank and at most
     * 256 characters, and the lifetime must be 1 to 3600 seconds. With now=1000 and
     * expiresIn=3600, the access token expires at 4600.
     */
    private fun DeviceLinkStatusResponse.toDeviceSession(now: Long): DeviceSession {
        val access = accessToken
        val refresh = refreshToken
        val lifetime = expiresIn
        val tokensAreUsable = access != null && refresh != null &&
            access.isNotBlank() && refresh.isNotBlank() &&
            access.length <= 256 && refresh.length <= 256
        val lifetimeIsUsable = lifetime != null && lifetime in 1..MAX_ACCESS_TTL_SECONDS
        if (tokenType != "Bearer" || !tokensAreUsable || !lifetimeIsUsable) {
            throw PairingFailure("Сервер не вернул безопасный ключ телефона.")
        }
        return DeviceSession(access, refresh, now + lifetime)
    }

    /**
     * Applies the same limits to a refresh reply, whose fields are not nullable.
     */
    private fun SessionResponse.toDeviceSession(now: Long): DeviceSession {
        val tokensAreUsable = accessToken.isNotBlank() && refreshToken.isNotBlank() &&
            accessToken.length <= 256 && refreshToken.length <= 256
        if (tokenType != "Bearer" || !tokensAreUsable || expiresIn !in 1..MAX_ACCESS_TTL_SECONDS) {
            throw PairingFailure("Сервер не вернул безопасный ключ телефона.")
        }
        return DeviceSession(accessToken, refreshToken, now + expiresIn)
    }

    private fun newInstallationNonce(): String {
        val bytes = ByteArray(32)
        secureRandom.nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    /**
     * The order matters here: an existing PairingFailure is kept as it is, and an IOException
     * counts as offline before any status code is checked. For example, a 409 gets the conflict
     * message, while an unmatched code such as 500 gets the generic server message.
     */
    private fun Throwable.toPairingFailure(): PairingFailure {
        if (this is CancellationException) throw this
        return when {
            this is PairingFailure -> this
            isOffline() -> PairingFailure("Нет сети. Проверьте подключение и повторите.")
            statusCode() == 429 -> PairingFailure("Слишком много попыток. Подождите немного.")
            statusCode() == 410 -> PairingFailure("Код истёк. Получите новый код.", true)
            statusCode() == 409 -> PairingFailure(
                "Эта установка уже связана или связь конфликтует. Не удаляйте карточки; повторите позже.",
            )
            statusCode() == 401 -> PairingFailure("Связь больше не действует.", true)
            else -> PairingFailure("Сервер временно недоступен. Повторите позже.")
        }
    }

    /**
     * Used for sync calls after the 401 handling. A 404 or 410 means the item is gone and gets the
     * caller's terminal message, while any other code gets its failure message.
     */
    private fun Throwable.toSyncFailure(
        terminalMessage: String,
        failureMessage: String,
    ): PairingFailure {
        if (this is CancellationException) throw this
        return when {
            this is PairingFailure -> this
            isOffline() -> PairingFailure("Нет сети. Карточки сохранены; повторим позже.")
            statusCode() == 429 -> PairingFailure("Слишком много запросов. Повторим позже.")
            statusCode() == 404 || statusCode() == 410 -> PairingFailure(terminalMessage)
            else -> PairingFailure(failureMessage)
        }
    }

    /**
     * Reads the code from Retrofit's HttpException or from PairingRemoteException; any other
     * Throwable has no code.
     */
    private fun Throwable.statusCode(): Int? = when (this) {
        is HttpException -> code()
        is PairingRemoteException -> statusCode
        else -> null
    }

    private fun Throwable.isUnauthorized(): Boolean = statusCode() == 401

    /**
     * Any IOException, including a timeout, counts as offline.
     */
    private fun Throwable.isOffline(): Boolean = this is IOException

    private fun validateOpaqueId(value: String) {
        if (!OPAQUE_ID.matches(value)) throw PairingFailure("Сервер вернул некорректный идентификатор.")
    }

    private companion object {
        /**
         * The longest access-token lifetime accepted from the server, in seconds.
         */
        const val MAX_ACCESS_TTL_SECONDS = 3600L
        /**
         * The longest device-link lifetime accepted, in seconds.
         */
        const val MAX_LINK_TTL_SECONDS = 600L

        /**
         * The pattern for event and request ids passed into the gateway calls.
         */
        val OPAQUE_ID = Regex("^[A-Za-z0-9_-]{1,128}$")

        /**
         * Device-link intent ids and poll tokens: 32 to 512 URL-safe Base64 characters.
         */
        val LINK_OPAQUE_ID = Regex("^[A-Za-z0-9_-]{32,512}$")
    }
}
