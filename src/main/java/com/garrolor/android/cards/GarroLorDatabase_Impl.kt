/*
 * Implements the Room database for stacks, cards, applied deliveries and diagnostic events over
 * SQLiteConnection. Room gets its create, drop, open and validate hooks from createOpenDelegate,
 * and watches the same four tables through createInvalidationTracker. The DAO accessors hand out
 * implementations that are built lazily, bound to this database, created once on first use and
 * then reused. The four table names are repeated in createAllTables, dropAllTables,
 * onValidateSchema, the invalidation tracker and clearAllTables, so all of these must be kept in
 * step.
 */
package com.garrolor.android.cards

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import com.garrolor.android.diagnostics.DiagnosticDao
import com.garrolor.android.diagnostics.DiagnosticDao_Impl
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
internal class GarroLorDatabase_Impl : GarroLorDatabase() {
  /**
   * Built on the first call to stackDao and cached for the life of this database; Kotlin's default
   * lazy mode is synchronized, so concurrent first calls still produce one instance.
   */
  private val _stackDao: Lazy<StackDao> = lazy {
    StackDao_Impl(this)
  }

  /**
   * Same lazy caching as the stack DAO, backing diagnosticDao.
   */
  private val _diagnosticDao: Lazy<DiagnosticDao> = lazy {
    DiagnosticDao_Impl(this)
  }

  /**
   * Builds a new delegate on each call; the first hash string passed here is the same value that
   * createAllTables writes into room_master_table, so the two must change together, as must the
   * version number 5.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(5, "5c9770ef9a0765c2664ecdcfb97d3c7b", "701adaa234b2b1f41aac59e348977f54") {
      // Every statement uses IF NOT EXISTS, so running this against tables or indexes that already
      // exist does not fail.
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `stacks` (`stackId` TEXT NOT NULL, `title` TEXT NOT NULL, `updatedAtEpochSeconds` INTEGER NOT NULL, PRIMARY KEY(`stackId`))")
        // Cards are keyed by the pair (stackId, cardId), so the same cardId may appear in
        // different stacks; deleting a stack deletes its cards through ON DELETE CASCADE, which
        // only takes effect because onOpen turns foreign keys on.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cards` (`stackId` TEXT NOT NULL, `cardId` TEXT NOT NULL, `frontPrimary` TEXT NOT NULL, `frontSecondary` TEXT, `backPrimary` TEXT, `backSecondary` TEXT, `position` INTEGER NOT NULL, PRIMARY KEY(`stackId`, `cardId`), FOREIGN KEY(`stackId`) REFERENCES `stacks`(`stackId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // onValidateSchema expects exactly this index name and column, so renaming or changing it
        // here without changing the validation makes the open fail.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_cards_stackId` ON `cards` (`stackId`)")
        // applied_deliveries is keyed by eventId alone, so a second row with the same eventId
        // conflicts; it has no foreign key to stacks, so its rows remain after their stack is
        // deleted.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `applied_deliveries` (`eventId` TEXT NOT NULL, `operationId` TEXT NOT NULL, `stackId` TEXT NOT NULL, `appliedAtEpochSeconds` INTEGER NOT NULL, `outcome` TEXT NOT NULL, PRIMARY KEY(`eventId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_applied_deliveries_operationId` ON `applied_deliveries` (`operationId`)")
        // AUTOINCREMENT means SQLite never reuses ids of deleted diagnostic rows; each new id is
        // larger than any id used before.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `diagnostic_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `occurred_at_epoch_millis` INTEGER NOT NULL, `component` TEXT NOT NULL, `event_code` TEXT NOT NULL, `severity` TEXT NOT NULL, `result` TEXT NOT NULL, `latency_bucket` TEXT NOT NULL, `count` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_diagnostic_events_occurred_at_epoch_millis` ON `diagnostic_events` (`occurred_at_epoch_millis`)")
        // room_master_table holds a single row at id 42 with the identity hash; INSERT OR REPLACE
        // overwrites that row instead of adding another.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5c9770ef9a0765c2664ecdcfb97d3c7b')")
      }

      // Drops only the four entity tables; room_master_table stays in place, and SQLite removes
      // each table's indexes along with the table.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `stacks`")
        connection.execSQL("DROP TABLE IF EXISTS `cards`")
        connection.execSQL("DROP TABLE IF EXISTS `applied_deliveries`")
        connection.execSQL("DROP TABLE IF EXISTS `diagnostic_events`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Foreign key enforcement is a per-connection SQLite setting, so it is set on every open;
        // without it the cascade from stacks to cards does not happen. It runs before the
        // invalidation tracker is set up.
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Runs before any migration step touches the tables.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected shape of each table and compares it with what read finds in the open
      // database, one table at a time in the order shown. The first mismatch returns a failed
      // result whose message puts the Expected and Found descriptions side by side, and later
      // tables are not checked. Only when all four match does it return success with no message.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsStacks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, declared type, not-null flag, position in the primary key (0
        // when the column is not part of it, counted from 1 otherwise), default value and origin.
        _columnsStacks.put("stackId", TableInfo.Column("stackId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStacks.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStacks.put("updatedAtEpochSeconds", TableInfo.Column("updatedAtEpochSeconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysStacks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesStacks: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoStacks: TableInfo = TableInfo("stacks", _columnsStacks, _foreignKeysStacks, _indicesStacks)
        val _existingStacks: TableInfo = read(connection, "stacks")
        if (!_infoStacks.equals(_existingStacks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |stacks(com.garrolor.android.cards.StackEntity).
              | Expected:
              |""".trimMargin() + _infoStacks + """
              |
              | Found:
              |""".trimMargin() + _existingStacks)
        }
        val _columnsCards: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCards.put("stackId", TableInfo.Column("stackId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // cardId has primary key position 2 after stackId at 1, which matches the PRIMARY
        // KEY(stackId, cardId) order in createAllTables; swapping the two makes validation fail.
        _columnsCards.put("cardId", TableInfo.Column("cardId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCards.put("frontPrimary", TableInfo.Column("frontPrimary", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The three nullable sides use false for not-null, which matches the columns declared
        // without NOT NULL.
        _columnsCards.put("frontSecondary", TableInfo.Column("frontSecondary", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCards.put("backPrimary", TableInfo.Column("backPrimary", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCards.put("backSecondary", TableInfo.Column("backSecondary", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCards.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCards: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // ForeignKey arguments are the referenced table, the on-delete action, the on-update
        // action, then the local and referenced columns, so CASCADE and NO ACTION here mirror the
        // DDL in createAllTables.
        _foreignKeysCards.add(TableInfo.ForeignKey("stacks", "CASCADE", "NO ACTION", listOf("stackId"), listOf("stackId")))
        val _indicesCards: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments are name, unique flag, columns and their sort orders; false matches the
        // plain, non-unique CREATE INDEX.
        _indicesCards.add(TableInfo.Index("index_cards_stackId", false, listOf("stackId"), listOf("ASC")))
        val _infoCards: TableInfo = TableInfo("cards", _columnsCards, _foreignKeysCards, _indicesCards)
        val _existingCards: TableInfo = read(connection, "cards")
        if (!_infoCards.equals(_existingCards)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |cards(com.garrolor.android.cards.CardEntity).
              | Expected:
              |""".trimMargin() + _infoCards + """
              |
              | Found:
              |""".trimMargin() + _existingCards)
        }
        val _columnsAppliedDeliveries: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAppliedDeliveries.put("eventId", TableInfo.Column("eventId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppliedDeliveries.put("operationId", TableInfo.Column("operationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppliedDeliveries.put("stackId", TableInfo.Column("stackId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppliedDeliveries.put("appliedAtEpochSeconds", TableInfo.Column("appliedAtEpochSeconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppliedDeliveries.put("outcome", TableInfo.Column("outcome", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAppliedDeliveries: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAppliedDeliveries: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesAppliedDeliveries.add(TableInfo.Index("index_applied_deliveries_operationId", false, listOf("operationId"), listOf("ASC")))
        val _infoAppliedDeliveries: TableInfo = TableInfo("applied_deliveries", _columnsAppliedDeliveries, _foreignKeysAppliedDeliveries, _indicesAppliedDeliveries)
        val _existingAppliedDeliveries: TableInfo = read(connection, "applied_deliveries")
        if (!_infoAppliedDeliveries.equals(_existingAppliedDeliveries)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |applied_deliveries(com.garrolor.android.cards.AppliedDeliveryEntity).
              | Expected:
              |""".trimMargin() + _infoAppliedDeliveries + """
              |
              | Found:
              |""".trimMargin() + _existingAppliedDeliveries)
        }
        val _columnsDiagnosticEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // id is the whole primary key, so its position is 1.
        _columnsDiagnosticEvents.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDiagnosticEvents.put("occurred_at_epoch_millis", TableInfo.Column("occurred_at_epoch_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDiagnosticEvents.put("component", TableInfo.Column("component", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDiagnosticEvents.put("event_code", TableInfo.Column("event_code", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDiagnosticEvents.put("severity", TableInfo.Column("severity", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDiagnosticEvents.put("result", TableInfo.Column("result", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDiagnosticEvents.put("latency_bucket", TableInfo.Column("latency_bucket", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDiagnosticEvents.put("count", TableInfo.Column("count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDiagnosticEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDiagnosticEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesDiagnosticEvents.add(TableInfo.Index("index_diagnostic_events_occurred_at_epoch_millis", false, listOf("occurred_at_epoch_millis"), listOf("ASC")))
        val _infoDiagnosticEvents: TableInfo = TableInfo("diagnostic_events", _columnsDiagnosticEvents, _foreignKeysDiagnosticEvents, _indicesDiagnosticEvents)
        val _existingDiagnosticEvents: TableInfo = read(connection, "diagnostic_events")
        if (!_infoDiagnosticEvents.equals(_existingDiagnosticEvents)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |diagnostic_events(com.garrolor.android.diagnostics.DiagnosticEventEntity).
              | Expected:
              |""".trimMargin() + _infoDiagnosticEvents + """
              |
              | Found:
              |""".trimMargin() + _existingDiagnosticEvents)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * No shadow tables or views are mapped, so observers are notified only for the four tables named
   * here; a new table has to be added to this list before changes to it can be observed.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "stacks", "cards", "applied_deliveries", "diagnostic_events")
  }

  public override fun clearAllTables() {
    // true tells performClear that the schema has foreign keys, which it does through the
    // cards-to-stacks key; the listed tables are the only ones emptied.
    super.performClear(true, "stacks", "cards", "applied_deliveries", "diagnostic_events")
  }

  /**
   * Maps each DAO type to the converter classes its implementation reports, so Room can check that
   * those converters were supplied when the database was built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(StackDao::class, StackDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DiagnosticDao::class, DiagnosticDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so the set is empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * No auto migrations exist, so Room receives an empty list whatever specs are passed in.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the cached instance, building it on the first call.
   */
  public override fun stackDao(): StackDao = _stackDao.value

  public override fun diagnosticDao(): DiagnosticDao = _diagnosticDao.value
}
