/*
 * Room access to diagnostic_events. Callers observe all events newest first, read a bounded recent
 * slice, clear the table, or append through one transaction that inserts and then prunes. The
 * insert and prune queries are protected, so appendAndPrune and clear are the only write paths.
 */
package com.garrolor.android.diagnostics

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
abstract class DiagnosticDao {
    @Query("SELECT * FROM diagnostic_events ORDER BY occurred_at_epoch_millis DESC, id DESC")
    abstract fun observeEvents(): Flow<List<DiagnosticEventEntity>>

    @Insert(onConflict = OnConflictStrategy.ABORT)
    protected abstract suspend fun insert(event: DiagnosticEventEntity)

    @Query("DELETE FROM diagnostic_events WHERE occurred_at_epoch_millis < :cutoffEpochMillis")
    protected abstract suspend fun deleteOlderThan(cutoffEpochMillis: Long)

    // Tie-breaks retention by the monotonic row id so two events in the same
    // millisecond keep the newest rather than competing in deletion order.
    @Query(
        "DELETE FROM diagnostic_events WHERE id NOT IN " +
            "(SELECT id FROM diagnostic_events ORDER BY occurred_at_epoch_millis DESC, id DESC LIMIT :maximumCount)",
    )
    protected abstract suspend fun trimTo(maximumCount: Int)

    @Transaction
    open suspend fun appendAndPrune(
        event: DiagnosticEventEntity,
        cutoffEpochMillis: Long,
        maximumCount: Int,
    ) {
        // The insert runs first so the new row counts toward the cap. The age prune runs before
        // the trim: with maximumCount 3 and five rows, two of them stale, the stale pair is
        // deleted and three remain, whereas trimming first would leave only one.
        insert(event)
        deleteOlderThan(cutoffEpochMillis)
        trimTo(maximumCount)
    }

    @Query("DELETE FROM diagnostic_events")
    abstract suspend fun clear()

    @Query(
        "SELECT * FROM diagnostic_events WHERE occurred_at_epoch_millis >= :cutoffEpochMillis " +
            "ORDER BY occurred_at_epoch_millis DESC, id DESC LIMIT :limit",
    )
    /**
     * Returns at most limit events at or after the cutoff, newest first, ties broken by id.
     */
    abstract suspend fun latestSince(
        cutoffEpochMillis: Long,
        limit: Int,
    ): List<DiagnosticEventEntity>
}
