/*
 * Declares the storage operations the kiosk uses for the credit balance, payments, play sessions,
 * the menu and revenue reports. Report queries take a fromMs start time. Only replaceMenu has a
 * body, and it is built from the delete and upsert calls; Room generates the rest.
 */
package com.peltelix.app.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface KioskDao {
    @Query("UPDATE credit SET balanceSeconds = balanceSeconds + :seconds, totalPaidCents = totalPaidCents + :cents, lastTopUpMs = :nowMs WHERE id = 1")
    suspend fun addCredit(seconds: Long, cents: Int, nowMs: Long)

    @Query("SELECT date(timestampMs / 1000, 'unixepoch', 'localtime') AS day, SUM(amountCents) AS totalCents FROM transactions WHERE timestampMs >= :fromMs GROUP BY day ORDER BY day")
    suspend fun dailyRevenue(fromMs: Long): List<DailyRevenueRow>

    @Query("DELETE FROM menu_items")
    suspend fun deleteAllMenuItems()

    @Delete
    suspend fun deleteMenuItem(item: MenuItemEntity)

    @Query("SELECT gamePackage, COUNT(*) AS playCount, SUM(durationSeconds) AS totalSeconds FROM sessions GROUP BY gamePackage ORDER BY playCount DESC")
    suspend fun gameStats(): List<GameStatRow>

    @Query("SELECT * FROM menu_items ORDER BY sortOrder, name")
    suspend fun getAllMenuItems(): List<MenuItemEntity>

    @Query("SELECT category FROM menu_items GROUP BY category ORDER BY MIN(sortOrder), category")
    suspend fun getCategories(): List<String>

    @Query("SELECT * FROM credit WHERE id = 1")
    suspend fun getCredit(): CreditEntity?

    @Insert
    suspend fun insertSession(session: SessionEntity)

    @Insert
    suspend fun insertTransaction(tx: TransactionEntity)

    /**
     * This is not a suspend function, because the returned Flow only emits once it is collected.
     */
    @Query("SELECT * FROM credit WHERE id = 1")
    fun observeCredit(): Flow<CreditEntity?>

    @Query("SELECT * FROM sessions ORDER BY startMs DESC LIMIT 50")
    suspend fun recentSessions(): List<SessionEntity>

    @Query("SELECT * FROM transactions ORDER BY timestampMs DESC LIMIT 50")
    suspend fun recentTransactions(): List<TransactionEntity>

    /** Clears the menu, then inserts [items] one by one. */
    suspend fun replaceMenu(items: List<MenuItemEntity>) {
        // Deleting first ensures that items missing from the new list do not survive.
        deleteAllMenuItems()
        for (item in items) {
            upsertMenuItem(item)
        }
    }

    @Query("SELECT COUNT(*) FROM sessions WHERE startMs >= :fromMs")
    suspend fun sessionCount(fromMs: Long): Int

    @Query("UPDATE credit SET balanceSeconds = :seconds WHERE id = 1")
    suspend fun setBalanceSeconds(seconds: Long)

    @Query("UPDATE menu_items SET isAvailable = :available WHERE id = :id")
    suspend fun setMenuItemAvailability(id: Int, available: Boolean)

    @Query("SELECT COALESCE(SUM(durationSeconds), 0) FROM sessions WHERE startMs >= :fromMs")
    suspend fun totalPlaySeconds(fromMs: Long): Long

    @Query("SELECT COALESCE(SUM(amountCents), 0) FROM transactions WHERE timestampMs >= :fromMs")
    suspend fun totalRevenueCents(fromMs: Long): Int

    /** Payments only: bonus and offer grants are stored with no amount. */
    @Query("SELECT COUNT(*) FROM transactions WHERE timestampMs >= :fromMs AND amountCents > 0")
    suspend fun transactionCount(fromMs: Long): Int

    @Upsert
    suspend fun upsertCredit(credit: CreditEntity)

    @Upsert
    suspend fun upsertMenuItem(item: MenuItemEntity)
}
