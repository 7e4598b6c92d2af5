package com.garrolor.android.push

import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.testing.TestListenableWorkerBuilder
import com.garrolor.android.StandIn
import com.garrolor.android.app
import com.garrolor.android.messagingService
import com.garrolor.android.pairWith
import com.garrolor.android.push
import com.garrolor.android.runQueuedWork
import com.garrolor.android.uniqueWork
import com.garrolor.android.pairing.ConnectionStatus
import com.garrolor.android.pairing.SessionValidation
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PushRegistrationTest {
    private val server = StandIn.fresh()
    /**
     * A well-formed id, used wherever the store must accept the value.
     */
    private val id = "fcm-installation_0001-abcdef"

    @Test
    fun installationIdFromFirebaseReachesTheServer() {
        pairWith(server)
        messagingService().onRegistered(id)
        assertEquals(WorkInfo.State.SUCCEEDED, runQueuedWork(PUSH_WORK))
        assertEquals(id, server.pushInstallationId())
        // Registering push leaves the session valid and the repository reporting a full
        // connection.
        assertEquals(SessionValidation.Valid, runBlocking { app.pairingRepository.validateSession() })
        assertEquals(ConnectionStatus.CONNECTED, app.pairingRepository.connectionStatus.value)
    }

    @Test
    fun storeKeepsOnlyAWellFormedCurrentId() {
        val service = messagingService()
        val store = app.pushRegistrationStore
        // The malformed id is rejected, so nothing is pending and no extra work is queued.
        service.onRegistered("not a valid installation id")
        assertNull(store.pending())
        assertEquals(1, uniqueWork(PUSH_WORK).size) // only the request made at start
        service.onRegistered(id)
        store.markUploaded(id)
        // Unregistering an id other than the current one leaves the current id in place.
        service.onUnregistered("an-older-installation-id-0002")
        // Pairing's onConnected: a new binding needs the uploaded id sent again.
        store.requireUploadForNewBinding()
        assertEquals(id, store.pending())
        // Unregistering the current id clears it, so a new binding finds nothing left to upload.
        service.onUnregistered(id)
        store.requireUploadForNewBinding()
        assertNull(store.pending())
    }

    @Test
    fun uploadIsRetriedTwiceThenFailsWithDiagnostics() {
        pairWith(server)
        messagingService().onRegistered(id)
        // With the server stopped every upload attempt fails. The finally block restarts it even
        // if a run throws.
        server.stop()
        val results = try {
            (0..2).map { attempt ->
                runBlocking {
                    // setRunAttemptCount feeds attempts 0, 1 and 2 straight into the worker, so
                    // its retry limit is tested without WorkManager's backoff.
                    TestListenableWorkerBuilder<PushRegistrationWorker>(app).setRunAttemptCount(attempt).build().doWork()
                }
            }
        } finally {
            server.start()
        }
        // Attempts 0 and 1 ask for a retry and attempt 2 gives up. The id stays pending either
        // way.
        assertEquals(listOf(Result.retry(), Result.retry(), Result.failure()), results)
        assertEquals(id, app.pushRegistrationStore.pending())
        val failures = runBlocking { app.database.diagnosticDao().latestSince(0, 50) }
            .filter { it.eventCode == "push_registration_failed" }.reversed()
        assertEquals(
            listOf("warning retry_scheduled", "warning retry_scheduled", "error unknown_error"),
            failures.map { "${it.severity} ${it.result}" },
        )
    }

    @Test
    fun onlyTheExactSyncSignalQueuesASync() {
        val service = messagingService()
        // Each payload differs from the exact sync signal: a different version, a missing version,
        // or an extra stack key.
        listOf(
            mapOf("kind" to "sync", "version" to "2"),
            mapOf("kind" to "sync"),
            mapOf("kind" to "sync", "version" to "1", "stack" to "x"),
        ).forEach { service.onMessageReceived(push(it)) }
        assertEquals(0, uniqueWork(SYNC_WORK).size)
        // The default payload from push() is the only one here that queues sync work.
        service.onMessageReceived(push())
        assertEquals(1, uniqueWork(SYNC_WORK).size)
    }

    private companion object {
        /**
         * Unique work names looked up through uniqueWork and runQueuedWork.
         */
        const val PUSH_WORK = "garrolor-push-registration"
        const val SYNC_WORK = "garrolor-handoff-sync"
    }
}
