package com.garrolor.android.handoff

import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.garrolor.android.StandIn
import com.garrolor.android.app
import com.garrolor.android.awaitValue
import com.garrolor.android.messagingService
import com.garrolor.android.pairWith
import com.garrolor.android.push
import com.garrolor.android.runQueuedWork
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HandoffSyncWorkerTest {
    private val server = StandIn.fresh()
    private val stack = buildJsonObject {
        put("stack_id", "paint")
        put("title", "Эстонский: покупка краски")
        putJsonArray("cards") {
            listOf("c1" to "Синяя краска", "c2" to "Сколько стоит?").forEach { (id, text) ->
                addJsonObject {
                    put("card_id", id)
                    putJsonObject("front") { putJsonArray("columns") { add(text) } }
                    putJsonObject("back") { putJsonArray("columns") { add("$text (et)") } }
                }
            }
        }
    }

    @Test
    fun publishedStackReachesTheLibraryAfterAPush() {
        pairWith(server)
        runBlocking { app.userPreferencesRepository.setShowBack(true) }
        val eventId = server.publishStack(stack)
        messagingService().onMessageReceived(push())
        assertEquals(WorkInfo.State.SUCCEEDED, runQueuedWork(SYNC_WORK))
        val library = runBlocking { app.cardLibraryRepository.stacks.first() }
        assertEquals(listOf("paint" to listOf("c1", "c2")), library.map { it.id to it.cards.map { card -> card.id } })
        assertEquals(mapOf(eventId to "applied"), server.receipts())
        assertFalse(runBlocking { app.userPreferencesRepository.preferences.first() }.showBack)
    }

    @Test
    fun cardRequestsAreAnsweredAndTheCatalogKeptCurrent() {
        pairWith(server)
        server.publishStack(stack)
        val wanted = server.requestStack("paint")
        val absent = server.requestStack("never-published")
        messagingService().onMessageReceived(push())
        assertEquals(WorkInfo.State.SUCCEEDED, runQueuedWork(SYNC_WORK))
        assertEquals(stack["cards"], server.uploadedPackage(wanted)!!["cards"])
        assertEquals("ready", server.requestState(wanted))
        assertEquals("missing", server.requestState(absent))
        assertEquals(listOf("paint"), server.catalog()!!.map { it["stack_id"]!!.jsonPrimitive.content })
        val events = awaitValue {
            runBlocking { app.database.diagnosticDao().latestSince(0, 50) }.map { it.eventCode }.takeIf { "app_started" in it }
        }
        val expected = listOf("sync_started", "sync_succeeded", "catalog_started", "catalog_succeeded", "handoff_succeeded", "handoff_missing")
        assertEquals(expected, events.reversed().filter { it in expected })
    }

    @Test
    fun legacyPollingIsCancelled() {
        val workManager = WorkManager.getInstance(app)
        val polling = PeriodicWorkRequest.Builder(HandoffSyncWorker::class.java, 15, TimeUnit.MINUTES).build()
        workManager.enqueueUniquePeriodicWork("garrolor-handoff-polling", ExistingPeriodicWorkPolicy.KEEP, polling).result.get()
        HandoffSyncWorker.disableLegacyPolling(app)
        assertEquals(WorkInfo.State.CANCELLED, workManager.getWorkInfoById(polling.id).get()!!.state)
    }

    private companion object {
        const val SYNC_WORK = "garrolor-handoff-sync"
    }
}
