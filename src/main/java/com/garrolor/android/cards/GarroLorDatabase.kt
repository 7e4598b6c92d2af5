/*
 * Declares the Room database for stacks, cards, applied deliveries and diagnostic events at schema
 * version 5, and builds it with hand-written migrations. Each migration raises the schema by
 * exactly one version, so Room chains them to bring a version 1 to 4 file up to 5. Migrations 2→3
 * and 4→5 rebuild a table by creating a copy, moving rows, dropping the old table and renaming the
 * copy, because SQLite cannot change keys or column layout in place.
 */
package com.garrolor.android.cards

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.garrolor.android.diagnostics.DiagnosticDao
import com.garrolor.android.diagnostics.DiagnosticEventEntity

/**
 * The version must equal the last migration's end version, and raising it without a new migration
 * makes Room fail when it opens an older file. With exportSchema, Room writes the schema JSON at
 * build time.
 */
@Database(
    entities = [StackEntity::class, CardEntity::class, AppliedDeliveryEntity::class, DiagnosticEventEntity::class],
    version = 5,
    exportSchema = true,
)
abstract class GarroLorDatabase : RoomDatabase() {
    abstract fun stackDao(): StackDao
    abstract fun diagnosticDao(): DiagnosticDao

    companion object {
        /**
         * Column names and types must match DiagnosticEventEntity exactly, or Room's schema check
         * after the migration fails.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `diagnostic_events` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `occurred_at_epoch_millis` INTEGER NOT NULL,
                        `component` TEXT NOT NULL,
                        `event_code` TEXT NOT NULL,
                        `severity` TEXT NOT NULL,
                        `result` TEXT NOT NULL,
                        `latency_bucket` TEXT NOT NULL,
                        `count` INTEGER NOT NULL
                    )
                    """.trimIndent(),
                )
                // Room compares indexes too, so this name must match the one derived from the
                // entity, which follows index_<table>_<column>.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_diagnostic_events_occurred_at_epoch_millis` " +
                        "ON `diagnostic_events` (`occurred_at_epoch_millis`)",
                )
            }
        }

        /**
         * Rebuilds applied_deliveries with eventId as primary key. If old rows share an eventId,
         * the copy fails on the key conflict and the migration throws.
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `applied_deliveries_v3` (
                        `eventId` TEXT NOT NULL,
                        `operationId` TEXT NOT NULL,
                        `stackId` TEXT NOT NULL,
                        `appliedAtEpochSeconds` INTEGER NOT NULL,
                        PRIMARY KEY(`eventId`)
                    )
                    """.trimIndent(),
                )
                // Only these four columns carry over, and any other old column is lost.
                db.execSQL(
                    """
                    INSERT INTO `applied_deliveries_v3` (`eventId`, `operationId`, `stackId`, `appliedAtEpochSeconds`)
                    SELECT `eventId`, `operationId`, `stackId`, `appliedAtEpochSeconds` FROM `applied_deliveries`
                    """.trimIndent(),
                )
                // The drop must run before the rename so the name is free.
                db.execSQL("DROP TABLE `applied_deliveries`")
                db.execSQL("ALTER TABLE `applied_deliveries_v3` RENAME TO `applied_deliveries`")
                // Dropping the old table also removed its indexes, so the operationId index is
                // created again on the renamed table.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_applied_deliveries_operationId` " +
                        "ON `applied_deliveries` (`operationId`)",
                )
            }
        }

        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite needs a default to add a NOT NULL column, so every existing row gets
                // outcome 'applied'.
                db.execSQL("ALTER TABLE `applied_deliveries` ADD COLUMN `outcome` TEXT NOT NULL DEFAULT 'applied'")
            }
        }

        /**
         * Splits each card side into primary and secondary text. Cards are keyed by stackId and
         * cardId, and they are deleted when their stack is.
         */
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `cards_v5` (
                        `stackId` TEXT NOT NULL,
                        `cardId` TEXT NOT NULL,
                        `frontPrimary` TEXT NOT NULL,
                        `frontSecondary` TEXT,
                        `backPrimary` TEXT,
                        `backSecondary` TEXT,
                        `position` INTEGER NOT NULL,
                        PRIMARY KEY(`stackId`, `cardId`),
                        FOREIGN KEY(`stackId`) REFERENCES `stacks`(`stackId`) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent(),
                )
                // The old front and back become the primary fields and both secondaries become
                // NULL. For example, front "A" and back "B" become frontPrimary "A" and
                // backPrimary "B".
                db.execSQL(
                    """
                    INSERT INTO `cards_v5` (
                        `stackId`, `cardId`, `frontPrimary`, `frontSecondary`,
                        `backPrimary`, `backSecondary`, `position`
                    )
                    SELECT `stackId`, `cardId`, `front`, NULL, `back`, NULL, `position`
                    FROM `cards`
                    """.trimIndent(),
                )
                db.execSQL("DROP TABLE `cards`")
                db.execSQL("ALTER TABLE `cards_v5` RENAME TO `cards`")
                // Recreates the stackId index lost with the dropped table.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_cards_stackId` ON `cards` (`stackId`)")
            }
        }

        /**
         * Uses the application context so the database holds no shorter-lived context. Each call
         * builds a separate instance on the garrolor.db file.
         */
        fun create(context: Context): GarroLorDatabase =
            Room.databaseBuilder(context.applicationContext, GarroLorDatabase::class.java, "garrolor.db")
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5)
                .build()
    }
}
