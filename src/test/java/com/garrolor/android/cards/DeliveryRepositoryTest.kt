package com.garrolor.android.cards

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garrolor.android.app
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DeliveryRepositoryTest {
    private val gateway = object : DeliveryGateway {
        val queue = ArrayDeque<DeliveryEnvelope>()
        val acknowledged = mutableListOf<String>()
        var echo: (String) -> String = { it }

        override suspend fun nextDelivery() = queue.removeFirstOrNull()
        override suspend fun acknowledgeApplied(eventId: String, outcome: String?): AppliedReceiptResponse {
            acknowledged += eventId
            return AppliedReceiptResponse("applied", echo(outcome ?: DeliveryOutcome.APPLIED))
        }
    }
    private val dao = app.database.stackDao()
    private val repository = DeliveryRepository(gateway, RoomStackStore(dao) { 1_000L })
    private var events = 0

    private fun card(id: String) = PublishedCard(id, CardSidePayload(listOf("front $id")), CardSidePayload(listOf("back $id")))
    private fun snapshot(vararg cards: PublishedCard) = PublishedStack("paint", "Краска", cards.toList())
    private fun mutation(type: String, stackId: String = "paint", cardId: String? = null, title: String? = null, front: String? = null) =
        StackMutation(type, stackId, cardId, title, front?.let { CardSidePayload(listOf(it)) })

    private fun deliver(
        stack: PublishedStack? = null,
        mutation: StackMutation? = null,
        eventId: String = "event${++events}",
    ): DeliverySyncResult.Applied = runBlocking {
        gateway.queue += DeliveryEnvelope(eventId, "op-$eventId", stack, mutation, expiresIn = 600)
        repository.syncNext() as DeliverySyncResult.Applied
    }

    @Test
    fun repeatedEventIsADuplicateAndNotReapplied() {
        assertFalse(deliver(snapshot(card("c1"), card("c2")), eventId = "first").duplicate)
        assertEquals("applied", deliver(mutation = mutation("delete_card", cardId = "c2")).operationResult)
        val repeated = deliver(snapshot(card("c1"), card("c2")), eventId = "first")
        assertTrue(repeated.duplicate)
        assertEquals(1, repeated.cardCount)
        assertEquals(listOf("c1"), runBlocking { dao.cards("paint") }.map { it.cardId })
    }

    @Test
    fun mutationsReportTheirOutcomes() {
        deliver(snapshot(card("c1"), card("c2")))
        val outcomes = listOf(
            mutation("rename_stack", title = "Краска и кисти"),
            mutation("rename_stack", stackId = "absent", title = "Нет"),
            mutation("edit_card", cardId = "c1", front = "синяя краска"),
            mutation("edit_card", cardId = "absent", front = "нет"),
            mutation("delete_card", cardId = "c2"),
            mutation("delete_card", cardId = "c2"),
            mutation("delete_card", cardId = "c1"),
        ).map { deliver(mutation = it).operationResult }
        assertEquals(
            listOf("applied", "target_not_found", "applied", "target_not_found", "applied", "already_absent", "would_empty_stack"),
            outcomes,
        )
        runBlocking {
            assertEquals("Краска и кисти", dao.stack("paint")!!.title)
            val kept = dao.cards("paint").single()
            assertEquals(listOf("синяя краска", "back c1"), listOf(kept.frontPrimary, kept.backPrimary))
        }
        assertEquals("applied", deliver(mutation = mutation("delete_stack")).operationResult)
        assertEquals("already_absent", deliver(mutation = mutation("delete_stack")).operationResult)
        runBlocking { assertNull(dao.stack("paint")) }
    }

    @Test
    fun invalidEnvelopeIsNeitherAppliedNorAcknowledged() {
        assertThrows(DeliveryFailure::class.java) { deliver(snapshot(card("c1"), card("c1"))) }
        assertThrows(DeliveryFailure::class.java) {
            deliver(snapshot(card("c1")), mutation("delete_stack"))
        }
        assertTrue(gateway.acknowledged.isEmpty())
        runBlocking { assertNull(dao.stack("paint")) }
    }

    @Test
    fun acknowledgementThatDoesNotEchoTheOutcomeFails() {
        deliver(snapshot(card("c1")))
        gateway.echo = { DeliveryOutcome.APPLIED }
        assertThrows(DeliveryFailure::class.java) { deliver(mutation = mutation("delete_card", cardId = "c1")) }
    }
}
