package com.garrolor.android.ui

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garrolor.android.StandIn
import com.garrolor.android.awaitValue
import com.garrolor.android.pairing.HttpPairingApi
import com.garrolor.android.pairing.PairingRepository
import com.garrolor.android.pairing.SecurePairingStore
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PairingViewModelTest {
    private val server = StandIn.fresh()
    private val store = SecurePairingStore(ApplicationProvider.getApplicationContext())
    private val clock = { System.currentTimeMillis() / 1000 }
    /**
     * Both tests share this store, so links and sessions saved through one repository are seen by
     * any other.
     */
    private val repository = repositoryAt(server.baseUrl)

    private fun repositoryAt(baseUrl: String) = PairingRepository(HttpPairingApi.create(baseUrl), store, clock)

    /**
     * demoMode is off and onConnected does nothing, which keeps the model on the real pairing
     * path.
     */
    private fun viewModel(repository: PairingRepository) =
        PairingViewModel(repository, clock, demoMode = false, onConnected = {}, pollIntervalMillis = 50)

    /** Runs the main looper in small steps until the state matches (HTTP runs on real threads). */
    private fun PairingViewModel.await(condition: (PairingUiState) -> Boolean): PairingUiState =
        awaitValue(failure = { "State never matched: ${state.value}" }) { state.value.takeIf(condition) }

    @Test
    fun savedSessionRevokedAtTheServerLeadsToANewCodeOnStart() {
        runBlocking {
            // Confirms the code as the ChatGPT side would, then polls once so the link becomes a
            // saved session.
            assertTrue(server.confirmCode(repository.ensureDeviceLink(forceNew = false)!!.code))
            assertTrue(repository.pollDeviceLink())
        }
        // Every session is dropped on the server, so the saved tokens no longer authenticate.
        server.revokeAll()
        val state = viewModel(repository).await { it.step == PairingStep.CODE }
        assertEquals("Ждём ChatGPT…", state.statusMessage)
        // On start the model cleared the saved session from the store.
        assertNull(store.read().session)
        // The newly shown code is live on the server.
        assertTrue(server.confirmCode(state.code))
    }

    @Test
    fun retryWaitingRestartsPollingOnlyFromTheCodeStep() {
        // Creates a pending link in the shared store through the working server before the offline
        // model starts.
        val pending = runBlocking { repository.ensureDeviceLink(forceNew = false)!! }
        // The port of a ServerSocket that has just been closed has nothing listening on it, so
        // this model's requests fail to connect.
        val offline = viewModel(repositoryAt("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"))
        offline.await { it.step == PairingStep.WELCOME }
        // On the welcome step retryWaiting does nothing, so no status message appears.
        offline.retryWaiting()
        assertNull(offline.state.value.statusMessage)

        offline.continueFromWelcome()
        offline.confirmPluginInstalled()
        val failed = offline.await { it.errorMessage != null }
        // The model reached the code step and kept the code of the link stored earlier, even
        // though the poll failed.
        assertEquals(PairingStep.CODE, failed.step)
        assertEquals(pending.code, failed.code)
        assertEquals("Нет сети. Проверьте подключение и повторите.", failed.errorMessage)

        // From the code step, retryWaiting clears the error and shows the waiting message again.
        offline.retryWaiting()
        assertEquals("Ждём ChatGPT…", offline.state.value.statusMessage)
        assertNull(offline.state.value.errorMessage)
        offline.await { it.errorMessage != null } // polled again, failed again
        // The failed polls left the stored pending link unchanged.
        assertEquals(pending, store.read().pendingLink)
    }
}
