/*
 * Builds the single shared Room database, kiosk.db, and hands out its DAO. get() creates it lazily
 * under a lock. Schema versions 5 to 8 upgrade in place by adding menu_items columns. Any upgrade
 * path with no registered migration destroys and recreates the data.
 */
package com.peltelix.app.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [CreditEntity::class, MenuItemEntity::class, SessionEntity::class, TransactionEntity::class],
    version = 8,
    exportSchema = false
)
abstract class KioskDatabase : RoomDatabase() {

    abstract fun dao(): KioskDao

    companion object {
        /**
         * Volatile so that a built instance is visible to threads that read it outside the lock.
         */
        @Volatile
        private var INSTANCE: KioskDatabase? = null

        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing rows get 0, so the NOT NULL column is valid without rewriting them.
                db.execSQL("ALTER TABLE menu_items ADD COLUMN isSupercharged INTEGER NOT NULL DEFAULT 0")
            }
        }

        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE menu_items ADD COLUMN modifiers TEXT NOT NULL DEFAULT ''")
            }
        }

        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE menu_items ADD COLUMN docId TEXT NOT NULL DEFAULT ''")
            }
        }

        fun get(context: Context): KioskDatabase =
            INSTANCE ?: synchronized(this) {
                // The builder is given the application context, so the singleton does not hold a
                // shorter-lived context. INSTANCE is checked again inside the lock, so a caller that
                // waited there gets the instance the first caller built.
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, KioskDatabase::class.java, "kiosk.db")
                    .addMigrations(MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8)
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
