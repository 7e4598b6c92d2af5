/*
 * Stores diagnostic events through a DAO as wire strings and reads them back as typed events. Both
 * reads and writes use the injected clock to apply a 72-hour window. Reads also drop rows whose
 * strings match no enum entry.
 */
package com.garrolor.android.diagnostics

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class DiagnosticRepository(
    private val dao: DiagnosticDao,
    private val clockMillis: () -> Long = System::currentTimeMillis,
) {
    /**
     * The cutoff is recomputed on each DAO emission, so old rows leave the list only when the DAO
     * emits again, not on a timer.
     */
    val events: Flow<List<DiagnosticEvent>> = dao.observeEvents().map { entities ->
        val cutoff = clockMillis() - RETENTION_MILLIS
        entities.asSequence()
            .filter { it.occurredAtEpochMillis >= cutoff }
            .mapNotNull { it.toDomain() }
            .toList()
    }

    suspend fun record(
        component: DiagnosticComponent,
        eventCode: DiagnosticEventCode,
        severity: DiagnosticSeverity,
        result: DiagnosticResult,
        latencyBucket: DiagnosticLatencyBucket = DiagnosticLatencyBucket.NOT_MEASURED,
        count: Int = 1,
    ) {
        // A count below 1 or above 10,000 throws IllegalArgumentException before anything is
        // written.
        require(count in 1..10_000)
        val now = clockMillis()
        // One clock reading sets both the event's timestamp and the prune cutoff, so the two stay
        // consistent.
        dao.appendAndPrune(
            event = DiagnosticEventEntity(
                occurredAtEpochMillis = now,
                component = component.wireValue,
                eventCode = eventCode.wireValue,
                severity = severity.wireValue,
                result = result.wireValue,
                latencyBucket = latencyBucket.wireValue,
                count = count,
            ),
            cutoffEpochMillis = now - RETENTION_MILLIS,
            maximumCount = MAX_EVENTS,
        )
    }

    suspend fun clear() {
        dao.clear()
    }

    /**
     * Each lookup throws NoSuchElementException when no entry's wireValue matches. runCatching
     * turns that into null, so the flow skips the row.
     */
    private fun DiagnosticEventEntity.toDomain(): DiagnosticEvent? = runCatching {
        DiagnosticEvent(
            id = id,
            occurredAtEpochMillis = occurredAtEpochMillis,
            component = DiagnosticComponent.entries.first { it.wireValue == component },
            eventCode = DiagnosticEventCode.entries.first { it.wireValue == eventCode },
            severity = DiagnosticSeverity.entries.first { it.wireValue == severity },
            result = DiagnosticResult.entries.first { it.wireValue == result },
            latencyBucket = DiagnosticLatencyBucket.entries.first { it.wireValue == latencyBucket },
            count = count,
        )
    }.getOrNull()

    private companion object {
        // 72 × 3,600 × 1,000 = 259,200,000 ms.
        const val RETENTION_MILLIS = 72L * 60L * 60L * 1_000L
        const val MAX_EVENTS = 200
    }
}
