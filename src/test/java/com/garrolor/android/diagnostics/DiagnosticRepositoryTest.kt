package com.garrolor.android.diagnostics

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garrolor.android.app
import com.garrolor.android.awaitValue
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DiagnosticRepositoryTest {
    @Test
    fun keepsAtMost200RowsAndNoneOlderThan72Hours() = runBlocking {
        val dao = app.database.diagnosticDao()
        // Let the start's own APP_STARTED land, then begin empty.
        awaitValue { runBlocking { dao.latestSince(0, 1) }.firstOrNull() }
        dao.clear()
        val start = 1_700_000_000_000L
        var now = start
        val repository = DiagnosticRepository(dao) { now }
        suspend fun record() =
            repository.record(DiagnosticComponent.SYNC, DiagnosticEventCode.SYNC_STARTED, DiagnosticSeverity.INFO, DiagnosticResult.SUCCESS)

        repeat(205) { now += 1; record() }
        val kept = dao.latestSince(0, 1_000)
        assertEquals(200, kept.size)
        assertEquals(start + 6, kept.minOf { it.occurredAtEpochMillis })

        // 72 hours after start + 100 ms, rows from before start + 100 ms are gone.
        now = start + 72 * 3_600_000L + 100
        record()
        val left = dao.latestSince(0, 1_000)
        assertEquals(107, left.size)
        assertEquals(start + 100, left.minOf { it.occurredAtEpochMillis })
    }
}
