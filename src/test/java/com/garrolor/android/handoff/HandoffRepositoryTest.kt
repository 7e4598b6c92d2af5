package com.garrolor.android.handoff

import com.garrolor.android.cards.LocalCard
import com.garrolor.android.cards.LocalStack
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class HandoffRepositoryTest {
    private val gateway = object : HandoffGateway {
        var serverFingerprint: String? = null
        var acceptedShortBy = 0
        val catalogs = mutableListOf<List<StackCatalogEntry>>()
        val requests = ArrayDeque<HandoffRequestEnvelope>()
        val answers = mutableListOf<String>()

        override suspend fun isStackCatalogCurrent(fingerprint: String) = fingerprint == serverFingerprint
        override suspend fun replaceStackCatalog(stacks: List<StackCatalogEntry>, fingerprint: String): Int {
            catalogs += stacks
            serverFingerprint = fingerprint
            return stacks.size - acceptedShortBy
        }
        override suspend fun pendingHandoff() = requests.removeFirstOrNull()
        override suspend fun markStackMissing(requestId: String) = "missing".also { answers += "missing $requestId" }
        override suspend fun uploadHandoff(requestId: String, stack: HandoffUploadStack) =
            "ready".also { answers += "upload $requestId" }
    }
    private val repository = HandoffRepository(gateway)

    private fun stack(id: String, title: String = id) = LocalStack(id, title, listOf(LocalCard("c1", "front", "back")))
    private fun sync(vararg stacks: LocalStack) = runBlocking { repository.sync(stacks.toList()) }

    @Test
    fun catalogIsUploadedOnlyWhenItsFingerprintChanged() {
        assertTrue(sync(stack("a")).catalogUploaded)
        assertFalse(sync(stack("a")).catalogUploaded)
        assertTrue(sync(stack("a", "renamed")).catalogUploaded)
        assertEquals(listOf("a", "renamed"), gateway.catalogs.map { it.single().title })

        // A server that accepts fewer entries than sent stops the sync before any request.
        gateway.acceptedShortBy = 1
        gateway.requests += HandoffRequestEnvelope("r1", "a", 600)
        assertThrows(HandoffFailure::class.java) { sync(stack("b")) }
        assertEquals(1, gateway.requests.size)
    }

    @Test
    fun atMostFiveRequestsAreAnsweredPerSync() {
        gateway.requests += HandoffRequestEnvelope("r0", "a", 600)
        repeat(6) { gateway.requests += HandoffRequestEnvelope("r${it + 1}", "gone", 600) }
        val result = sync(stack("a"))
        assertEquals(listOf(1, 4), listOf(result.uploadedHandoffs, result.missingStacks))
        assertEquals(listOf("upload r0", "missing r1", "missing r2", "missing r3", "missing r4"), gateway.answers)
        assertEquals(2, gateway.requests.size)
    }

    @Test
    fun requestWithAnInvalidIdIsRejected() {
        gateway.requests += HandoffRequestEnvelope("../r1", "a", 600)
        assertThrows(HandoffFailure::class.java) { sync(stack("a")) }
        assertTrue(gateway.answers.isEmpty())
    }
}
