/*
 * Defines the Room row for the diagnostic_events table, keeping its category fields as plain
 * strings beside an epoch-millisecond timestamp and a count.
 */
package com.garrolor.android.diagnostics

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "diagnostic_events")
data class DiagnosticEventEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    @ColumnInfo(name = "occurred_at_epoch_millis")
    val occurredAtEpochMillis: Long,
    val component: String,
    val eventCode: String,
    val severity: String,
    val result: String,
    val latencyBucket: String,
    val count: Int,
)
