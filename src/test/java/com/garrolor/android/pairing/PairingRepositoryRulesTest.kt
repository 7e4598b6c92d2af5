package com.garrolor.android.pairing

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garrolor.android.StandIn
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PairingRepositoryRulesTest {
    private val server = StandIn.fresh()
    private var now = System.currentTimeMillis() / 1000
    private val store = SecurePairingStore(ApplicationProvider.getApplicationContext())
    private val http = HttpPairingApi.create(server.baseUrl)
    private val repository = repositoryOver(http)
    private val offline = repositoryOver(HttpPairingApi.create("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"))

    private fun repositoryOver(api: PairingApi) = PairingRepository(api, store, { now })

    private suspend fun pair(): DeviceSession {
        assertTrue(server.confirmCode(repository.ensureDeviceLink(forceNew = false)!!.code))
        assertTrue(repository.pollDeviceLink())
        return store.read().session!!
    }

    private suspend fun failure(block: suspend () -> Unit): PairingFailure =
        try {
            block()
            throw AssertionError("no PairingFailure")
        } catch (failure: PairingFailure) {
            failure
        }

    @Test
    fun expiredOrGoneCodesAreReplacedByNewOnes() = runBlocking {
        val first = repository.ensureDeviceLink(forceNew = false)!!
        server.expireCodes()
        val expired = failure { repository.pollDeviceLink() }
        assertEquals("Код истёк. Получите новый код.", expired.message)
        assertTrue(expired.restartRequired)
        assertNull(store.read().pendingLink)
        val second = repository.ensureDeviceLink(forceNew = false)!!
        assertNotEquals(first.intentId, second.intentId)

        // Past its expiry on the phone's clock and expired at the server: replaced on request.
        server.expireCodes()
        now += 601
        val third = repository.ensureDeviceLink(forceNew = false)!!
        assertNotEquals(second.intentId, third.intentId)
        assertEquals(third, store.read().pendingLink)

        // Unknown to the server (410): a new code replaces it, and polling it asks for a restart.
        server.reset()
        val fourth = repository.ensureDeviceLink(forceNew = true)!!
        assertNotEquals(third.intentId, fourth.intentId)
        assertTrue(server.confirmCode(fourth.code))
        server.reset()
        assertTrue(failure { repository.pollDeviceLink() }.restartRequired)
        assertNull(store.read().pendingLink)
    }

    @Test
    fun unreachableServerKeepsTheSavedCodeAndSession() = runBlocking {
        val pending = repository.ensureDeviceLink(forceNew = false)!!
        val noNetwork = failure { offline.pollDeviceLink() }
        assertEquals("Нет сети. Проверьте подключение и повторите.", noNetwork.message)
        assertFalse(noNetwork.restartRequired)
        assertEquals(pending, store.read().pendingLink)

        val session = pair()
        assertEquals(SessionValidation.Offline, offline.validateSession())
        assertEquals(ConnectionStatus.UNAVAILABLE, offline.connectionStatus.value)
        assertEquals("Нет сети. Проверьте подключение и повторите.", failure { offline.revoke() }.message)
        assertEquals(session, store.read().session)
        assertTrue(server.isPaired())
    }

    @Test
    fun expiredAccessIsRefreshedAndARejectedRefreshEndsThePairing() = runBlocking {
        val first = pair()
        // Rejected by the server while the phone still counts it as valid: refreshed and retried.
        server.expireAccessTokens()
        assertEquals(SessionValidation.DeliverySetupRequired, repository.validateSession())
        val second = store.read().session!!
        assertNotEquals(first.accessToken, second.accessToken)
        assertNotEquals(first.refreshToken, second.refreshToken)

        // Expiring now on the phone's clock: refreshed before the call.
        repository.registerPush("installation-id-0123456789")
        now = second.accessExpiresAtEpochSeconds
        assertEquals(SessionValidation.Valid, repository.validateSession())
        assertEquals(ConnectionStatus.CONNECTED, repository.connectionStatus.value)
        assertNotEquals(second.accessToken, store.read().session!!.accessToken)

        server.revokeAll()
        assertEquals(SessionValidation.Revoked, repository.validateSession())
        assertNull(repository.snapshot().session)
        assertEquals(ConnectionStatus.NOT_CONNECTED, repository.connectionStatus.value)
    }

    @Test
    fun demoApiCodesPair() = runBlocking {
        val demo = repositoryOver(DemoPairingApi())
        assertEquals("CARD2Z6X", demo.ensureDeviceLink(forceNew = false)!!.code)
        assertTrue(demo.pollDeviceLink())
        assertEquals(SessionValidation.Valid, demo.validateSession())
    }

    @Test
    fun malformedServerDataIsRejectedAndNotStored() = runBlocking {
        val longCode = repositoryOver(object : PairingApi by http {
            override suspend fun createDeviceLink(installationNonce: String) =
                http.createDeviceLink(installationNonce).copy(expiresIn = 601)
        })
        assertEquals("Сервер вернул некорректный код. Повторите позже.", failure { longCode.ensureDeviceLink(false) }.message)
        assertNull(store.read().pendingLink)

        val pending = repository.ensureDeviceLink(forceNew = false)!!
        val macToken = repositoryOver(object : PairingApi by http {
            override suspend fun deviceLinkStatus(intentId: String, pollToken: String) =
                DeviceLinkStatusResponse("connected", "MAC", "access", "refresh", 600)
        })
        assertEquals("Сервер не вернул безопасный ключ телефона.", failure { macToken.pollDeviceLink() }.message)
        assertEquals(pending, store.read().pendingLink)
        assertNull(store.read().session)

        val session = pair()
        val longSession = repositoryOver(object : PairingApi by http {
            override suspend fun refresh(refreshToken: String) = SessionResponse("Bearer", "access", "refresh", 3601)
        })
        now = session.accessExpiresAtEpochSeconds
        assertEquals("Сервер не вернул безопасный ключ телефона.", failure { longSession.validateSession() }.message)
        assertEquals(session, store.read().session)
    }
}
