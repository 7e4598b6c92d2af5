package com.garrolor.android.pairing

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garrolor.android.BuildConfig
import com.garrolor.android.StandIn
import com.garrolor.android.app
import com.garrolor.android.handoff.CatalogFingerprint
import com.garrolor.android.handoff.StackCatalogEntry
import com.garrolor.android.handoff.StackCatalogRequest
import com.garrolor.android.pairWith
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StackCatalogPagingTest {
    private val server = StandIn.fresh()

    @Test
    fun catalogOf150StacksIsSentInPagesOf100() = runBlocking {
        pairWith(server)
        val http = HttpPairingApi.create(BuildConfig.GARROLOR_API_BASE_URL)
        val pages = mutableListOf<Int>()
        // Delegation forwards every other call to http unchanged. Only replaceStackCatalog is
        // overridden, and it records request.stacks.size once the real call has returned.
        val api = object : PairingApi by http {
            override suspend fun replaceStackCatalog(accessToken: String, request: StackCatalogRequest) =
                http.replaceStackCatalog(accessToken, request).also { pages += request.stacks.size }
        }
        val repository = PairingRepository(api, SecurePairingStore(app), { System.currentTimeMillis() / 1000 })
        val stacks = List(150) { StackCatalogEntry("stack-$it", "Стек $it", 1) }
        val fingerprint = CatalogFingerprint.compute(stacks)

        // The return value is the stack count after the whole upload, not the size of the last
        // request.
        assertEquals(150, repository.replaceStackCatalog(stacks, fingerprint))
        // With 150 stacks and at most 100 per request, the first request carries 100 and the
        // second carries the remaining 50.
        assertEquals(listOf(100, 50), pages)
        assertEquals(150, server.catalog()!!.size)
        // The repository remembers the fingerprint only after the upload succeeds, so the same
        // catalog would not be sent again.
        assertTrue(repository.isStackCatalogCurrent(fingerprint))
    }
}
