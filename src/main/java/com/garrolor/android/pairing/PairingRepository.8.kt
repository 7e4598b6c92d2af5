package com.garrolor.android.pairing

import com.garrolor.android.cards.DeliveryGateway
import com.garrolor.android.handoff.HandoffGateway
import java.io.IOException
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import retrofit2.HttpException

internal class PairingRepository(
    private val store: PairingStore,
    private val api: PairingApi,
    private val serverOrigin: String,
    private val nowSeconds: () -> Long = { System.currentTimeMillis() / 1_000 },
    private val storageDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val secureRandom: SecureRandom = SecureRandom(),
) : DeliveryGateway, HandoffGateway {
        private val mutableConnectionStatus = MutableStateFlow(ConnectionStatus.NOT_CONNECTED)

    private suspend fun readStore(): PairingSnapshot = storageCall { store.read() }
    private suspend fun savePendingLink(pending: PendingDeviceLink) = storageCall { store.savePendingLink(pending) }
    private suspend fun saveInstallationNonce(nonce: String) = storageCall { store.saveInstallationNonce(nonce) }
        private suspend fun saveSession(session: DeviceSession) = storageCall { store.saveSession(session) }
    // Status resets only after the clear succeeds, so a failed clear leaves it as it was.
    private suspend fun clearStore() {
        storageCall { store.clearSession() }
        mutableConnectionStatus.value = ConnectionStatus.NOT_CONNECTED
    }

    private suspend fun <T> remoteCall(block: suspend () -> T): T = try {
        block()
    } catch (error: Throwable) {
        // Cancellation must propagate unchanged, or a cancelled coroutine would surface as a
        // pairing error.
        if (error is CancellationException) throw error
        throw error.toPairingFailure()
    }

    // Storage runs on storageDispatcher. A PairingFailure passes through as is, other Exceptions
    // get one generic message, and Errors propagate unwrapped.
    private suspend fun <T> storageCall(block: () -> T): T = try {
        withContext(storageDispatcher) { block() }
    } catch (error: CancellationException) {
        throw error
    } catch (error: PairingFailure) {
        throw error
    } catch (_: Exception) {
        throw PairingFailure("Не удалось сохранить защищённое состояние на телефоне.")
    }

    // Every field may be null here. It needs the "Bearer" type, non-blank tokens of at most 256
    // chars and a 1..3600 s lifetime, e.g. now=1000, expiresIn=600 gives expiry 1600.
    private fun DeviceLinkStatusResponse.toDeviceSession(now: Long): DeviceSession {
        val access = accessToken
        val refresh = refreshToken
        val lifetime = expiresIn
        val tokensAreUsable = access != null && refresh != null &&
            access.isNotBlank() && refresh.isNotBlank() &&
            access.length <= 256 && refresh.length <= 256
        val lifetimeIsUsable = lifetime in 1..3_600
        if (tokenType != "Bearer" || !tokensAreUsable || !lifetimeIsUsable) {
            throw PairingFailure("Сервер не вернул безопасный ключ телефона.")
        }
        return DeviceSession(access, refresh, now + lifetime)
    }

    // Same limits as the link-status mapping, on non-null fields.
    private fun SessionResponse.toDeviceSession(now: Long): DeviceSession {
        val tokensAreUsable = accessToken.isNotBlank() && refreshToken.isNotBlank() &&
            accessToken.length <= 256 && refreshToken.length <= 256
        if (tokenType != "Bearer" || !tokensAreUsable || expiresIn !in 1..3_600) {
            throw PairingFailure("Сервер не вернул безопасный ключ телефона.")
        }
        return DeviceSession(accessToken, refreshToken, now + expiresIn)
    }

    // 32 random bytes encode to 43 URL-safe Base64 chars with no padding.
    private fun newInstallationNonce(): String {
        val bytes = ByteArray(32)
        secureRandom.nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    // Order matters: an existing PairingFailure is kept, and any IOException counts as offline
    // before status codes are checked.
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

    private fun Throwable.toSyncFailure(
        terminalMessage: String,
        failureMessage: String,
    ): PairingFailure {
        if (this is CancellationException) throw this
        return when {
            this is PairingFailure -> this
            isOffline() -> PairingFailure("Нет сети. Карточки сохранены; повторим позже.")
            statusCode() == 429 -> PairingFailure("Слишком много запросов. Повторим позже.")
            // 404 and 410 both map to the caller's terminal message.
            statusCode() == 404 || statusCode() == 410 -> PairingFailure(terminalMessage)
            else -> PairingFailure(failureMessage)
        }
    }

    private fun Throwable.statusCode(): Int? = when (this) {
        is HttpException -> code()
        is PairingRemoteException -> statusCode
        else -> null
    }

    private fun Throwable.isUnauthorized(): Boolean = statusCode() == 401

    private fun Throwable.isOffline(): Boolean = this is IOException

    private fun validateOpaqueId(value: String) {
        if (!OPAQUE_ID.matches(value)) throw PairingFailure("Сервер вернул некорректный идентификатор.")
    }

    private companion object {
        /**
         * Anchored so the whole value must be 1 to 128 URL-safe Base64 characters.
         */
        val OPAQUE_ID = Regex("^[A-Za-z0-9_-]{1,128}$")
    }
}
