/*
 * Stores diagnostic events in the diagnostic_events table of a Room database and reads them back
 * newest first. Each row maps to a DiagnosticEventEntity. Inserts bind its eight fields in column
 * order, and queries copy the columns back by name. observeEvents returns a Flow that reruns its
 * query whenever that table changes, while latestSince, the deletes and clear each run once per
 * call. appendAndPrune wraps the base class's version in one transaction, so whatever it writes or
 * deletes commits or rolls back together.
 */
package com.garrolor.android.diagnostics

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION"])
public class DiagnosticDao_Impl(
  __db: RoomDatabase,
) : DiagnosticDao() {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insert call; its statement text and bind order must
   * stay in step with the table's columns.
   */
  private val __insertAdapterOfDiagnosticEventEntity: EntityInsertAdapter<DiagnosticEventEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfDiagnosticEventEntity = object : EntityInsertAdapter<DiagnosticEventEntity>() {
      // nullif turns an id of 0 into NULL, leaving the id for the database to assign, while any
      // other id, say 42, is stored as given. OR ABORT makes a constraint conflict fail the
      // statement with an error rather than replace or ignore the row.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `diagnostic_events` (`id`,`occurred_at_epoch_millis`,`component`,`event_code`,`severity`,`result`,`latency_bucket`,`count`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DiagnosticEventEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.occurredAtEpochMillis)
        statement.bindText(3, entity.component)
        statement.bindText(4, entity.eventCode)
        statement.bindText(5, entity.severity)
        statement.bindText(6, entity.result)
        statement.bindText(7, entity.latencyBucket)
        // count is an Int in the entity but is bound as a 64-bit integer.
        statement.bindLong(8, entity.count.toLong())
      }
    }
  }

  /**
   * Runs as a write (not read-only) inside its own transaction.
   */
  protected override suspend fun insert(event: DiagnosticEventEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDiagnosticEventEntity.insert(_connection, event)
  }

  public override suspend fun appendAndPrune(
    event: DiagnosticEventEntity,
    cutoffEpochMillis: Long,
    maximumCount: Int,
  ): Unit = performInTransactionSuspending(__db) {
    // Runs the base class body inside the transaction opened above, so if any step in it throws,
    // all of its changes roll back together.
    super@DiagnosticDao_Impl.appendAndPrune(event, cutoffEpochMillis, maximumCount)
  }

  public override fun observeEvents(): Flow<List<DiagnosticEventEntity>> {
    // id DESC breaks ties between events in the same millisecond, so the row with the higher id
    // comes first.
    val _sql: String = "SELECT * FROM diagnostic_events ORDER BY occurred_at_epoch_millis DESC, id DESC"
    // The Flow is tied to diagnostic_events, so each change to that table reruns the query and
    // emits a fresh list.
    return createFlow(__db, false, arrayOf("diagnostic_events")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are looked up by name because SELECT * fixes no column order, and a missing
        // column throws.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOccurredAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "occurred_at_epoch_millis")
        val _columnIndexOfComponent: Int = getColumnIndexOrThrow(_stmt, "component")
        val _columnIndexOfEventCode: Int = getColumnIndexOrThrow(_stmt, "event_code")
        val _columnIndexOfSeverity: Int = getColumnIndexOrThrow(_stmt, "severity")
        val _columnIndexOfResult: Int = getColumnIndexOrThrow(_stmt, "result")
        val _columnIndexOfLatencyBucket: Int = getColumnIndexOrThrow(_stmt, "latency_bucket")
        val _columnIndexOfCount: Int = getColumnIndexOrThrow(_stmt, "count")
        val _result: MutableList<DiagnosticEventEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DiagnosticEventEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpOccurredAtEpochMillis: Long
          _tmpOccurredAtEpochMillis = _stmt.getLong(_columnIndexOfOccurredAtEpochMillis)
          val _tmpComponent: String
          _tmpComponent = _stmt.getText(_columnIndexOfComponent)
          val _tmpEventCode: String
          _tmpEventCode = _stmt.getText(_columnIndexOfEventCode)
          val _tmpSeverity: String
          _tmpSeverity = _stmt.getText(_columnIndexOfSeverity)
          val _tmpResult: String
          _tmpResult = _stmt.getText(_columnIndexOfResult)
          val _tmpLatencyBucket: String
          _tmpLatencyBucket = _stmt.getText(_columnIndexOfLatencyBucket)
          val _tmpCount: Int
          // Stored as a 64-bit integer and narrowed back to Int.
          _tmpCount = _stmt.getLong(_columnIndexOfCount).toInt()
          _item = DiagnosticEventEntity(_tmpId,_tmpOccurredAtEpochMillis,_tmpComponent,_tmpEventCode,_tmpSeverity,_tmpResult,_tmpLatencyBucket,_tmpCount)
          _result.add(_item)
        }
        _result
      } finally {
        // Closed in finally so that an exception while reading still releases the statement.
        _stmt.close()
      }
    }
  }

  public override suspend fun latestSince(cutoffEpochMillis: Long, limit: Int): List<DiagnosticEventEntity> {
    // The cutoff is inclusive, and LIMIT keeps the newest matching rows. For example, 5 rows since
    // the cutoff with limit 3 yields the 3 newest, and limit 0 yields an empty list.
    val _sql: String = "SELECT * FROM diagnostic_events WHERE occurred_at_epoch_millis >= ? ORDER BY occurred_at_epoch_millis DESC, id DESC LIMIT ?"
    // Read-only, with no explicit transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, cutoffEpochMillis)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOccurredAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "occurred_at_epoch_millis")
        val _columnIndexOfComponent: Int = getColumnIndexOrThrow(_stmt, "component")
        val _columnIndexOfEventCode: Int = getColumnIndexOrThrow(_stmt, "event_code")
        val _columnIndexOfSeverity: Int = getColumnIndexOrThrow(_stmt, "severity")
        val _columnIndexOfResult: Int = getColumnIndexOrThrow(_stmt, "result")
        val _columnIndexOfLatencyBucket: Int = getColumnIndexOrThrow(_stmt, "latency_bucket")
        val _columnIndexOfCount: Int = getColumnIndexOrThrow(_stmt, "count")
        val _result: MutableList<DiagnosticEventEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DiagnosticEventEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpOccurredAtEpochMillis: Long
          _tmpOccurredAtEpochMillis = _stmt.getLong(_columnIndexOfOccurredAtEpochMillis)
          val _tmpComponent: String
          _tmpComponent = _stmt.getText(_columnIndexOfComponent)
          val _tmpEventCode: String
          _tmpEventCode = _stmt.getText(_columnIndexOfEventCode)
          val _tmpSeverity: String
          _tmpSeverity = _stmt.getText(_columnIndexOfSeverity)
          val _tmpResult: String
          _tmpResult = _stmt.getText(_columnIndexOfResult)
          val _tmpLatencyBucket: String
          _tmpLatencyBucket = _stmt.getText(_columnIndexOfLatencyBucket)
          val _tmpCount: Int
          _tmpCount = _stmt.getLong(_columnIndexOfCount).toInt()
          _item = DiagnosticEventEntity(_tmpId,_tmpOccurredAtEpochMillis,_tmpComponent,_tmpEventCode,_tmpSeverity,_tmpResult,_tmpLatencyBucket,_tmpCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  protected override suspend fun deleteOlderThan(cutoffEpochMillis: Long): Unit {
    // Strict less-than, so an event exactly at the cutoff survives, matching the inclusive bound
    // in latestSince.
    val _sql: String = "DELETE FROM diagnostic_events WHERE occurred_at_epoch_millis < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, cutoffEpochMillis)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  protected override suspend fun trimTo(maximumCount: Int): Unit {
    // Keeps the maximumCount newest rows under the same order the reads use and deletes the rest.
    // With 120 rows and maximumCount 100, the 20 oldest go, and a maximumCount of 0 deletes every
    // row.
    val _sql: String = "DELETE FROM diagnostic_events WHERE id NOT IN (SELECT id FROM diagnostic_events ORDER BY occurred_at_epoch_millis DESC, id DESC LIMIT ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, maximumCount.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clear(): Unit {
    // Removes every row, with no condition.
    val _sql: String = "DELETE FROM diagnostic_events"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column maps to a Long, Int or String without a converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
