package com.garrolor.android.pairing

import com.garrolor.android.cards.DeliveryGateway
import com.garrolor.android.handoff.HandoffGateway
import com.garrolor.android.handoff.HandoffRequestEnvelope
import com.garrolor.android.handoff.HandoffUploadRequest
import com.garrolor.android.handoff.HandoffUploadStack
import com.garrolor.android.push.PushInstallationId
import kotlinx.coroutines.flow.MutableStateFlow

private const val HandoffUnavailableMessage = "Запрос карточек больше недоступен. Повторите его в ChatGPT."

class PairingRepository(
    private val api: PairingApi,
    private val store: PairingStore,
    private val clock: EpochClock,
    private val mutableConnectionStatus: MutableStateFlow<ConnectionStatus>,
) : DeliveryGateway, HandoffGateway {
    override suspend fun pendingHandoff(): HandoffRequestEnvelope =
        authenticatedDeviceCall(HandoffUnavailableMessage, "Не удалось проверить запрос ChatGPT. Повторим позже.") { accessToken ->
            api.cardRequests(accessToken).request
        }

    override suspend fun uploadHandoff(requestId: String, stack: HandoffUploadStack): String {
        // The id is checked before any network request is made.
        validateOpaqueId(requestId)
        return authenticatedDeviceCall(HandoffUnavailableMessage, "Не удалось передать стек. Повторим позже.") { accessToken ->
            api.uploadHandoff(accessToken, requestId, HandoffUploadRequest(stack)).packageState
        }
    }

    override suspend fun markStackMissing(requestId: String): String {
        validateOpaqueId(requestId)
        return authenticatedDeviceCall(HandoffUnavailableMessage, "Не удалось сообщить об отсутствии стека. Повторим позже.") { accessToken ->
            api.markStackMissing(accessToken, requestId).requestState
        }
    }

    suspend fun registerPush(installationId: String) {
        // An invalid installation id fails without contacting the server.
        if (!PushInstallationId.isValid(installationId)) {
            throw PairingFailure("Не удалось зарегистрировать доставку.")
        }
        val response = authenticatedDeviceCall("Доставка больше не действует. Подключите телефон заново.", "Не удалось настроить доставку. Повторим позже.") { accessToken ->
            api.registerPush(accessToken, installationId)
        }
        // A completed call still fails when the server reports the push registration as not
        // accepted.
        if (!response.registered) throw PairingFailure("Сервер не подтвердил доставку.")
    }

    suspend fun clearPendingLink() {
        storageCall { store.clearPendingLink() }
    }

    // Returns null when the server rejected the refresh token and the stored link was cleared.
    private suspend fun refreshSession(session: DeviceSession): DeviceSession? =
        try {
            val response = api.refresh(session.refreshToken)
            // Expiry is derived from the local clock at receipt, and the new session is saved
            // before it is returned.
            response.toDeviceSession(clock.nowSeconds()).also { saveSession(it) }
        } catch (error: Throwable) {
            when {
                // A rejected refresh token clears the stored link and yields null, so callers can
                // tell an ended pairing from a retryable error.
                error.isUnauthorized() -> {
                    clearStore()
                    null
                }
                // When offline, the stored link is kept and only the connection status is set to
                // UNAVAILABLE.
                error.isOffline() -> {
                    mutableConnectionStatus.value = ConnectionStatus.UNAVAILABLE
                    throw PairingFailure("Нет сети. Сохранённая связь не удалена.")
                }
                else -> throw error.toPairingFailure()
            }
        }
}
