/*
 * Declares the storage operations the kiosk uses for the credit balance, payments, play sessions,
 * the menu and revenue reports. Report queries take a fromMs start time. Only replaceMenu has a
 * body, and it is built from the delete and upsert calls.
 */
package com.peltelix.app.db

import kotlinx.coroutines.flow.Flow

interface KioskDao {
    suspend fun addCredit(seconds: Long, cents: Int, nowMs: Long)

    suspend fun dailyRevenue(fromMs: Long): List<DailyRevenueRow>

    suspend fun deleteAllMenuItems()

    suspend fun deleteMenuItem(item: MenuItemEntity)

    suspend fun gameStats(): List<GameStatRow>

    suspend fun getAllMenuItems(): List<MenuItemEntity>

    suspend fun getCategories(): List<String>

    suspend fun getCredit(): CreditEntity?

    suspend fun insertSession(session: SessionEntity)

    suspend fun insertTransaction(tx: TransactionEntity)

    /**
     * This is not a suspend function, because the returned Flow only emits once it is collected.
     */
    fun observeCredit(): Flow<CreditEntity?>

    suspend fun recentSessions(): List<SessionEntity>

    suspend fun recentTransactions(): List<TransactionEntity>

    /** Clears the menu, then inserts [items] one by one. */
    suspend fun replaceMenu(items: List<MenuItemEntity>) {
        // Deleting first ensures that items missing from the new list do not survive.
        deleteAllMenuItems()
        for (item in items) {
            upsertMenuItem(item)
        }
    }

    suspend fun sessionCount(fromMs: Long): Int

    suspend fun setBalanceSeconds(seconds: Long)

    suspend fun setMenuItemAvailability(id: Int, available: Boolean)

    suspend fun totalPlaySeconds(fromMs: Long): Long

    suspend fun totalRevenueCents(fromMs: Long): Int

    suspend fun transactionCount(fromMs: Long): Int

    suspend fun upsertCredit(credit: CreditEntity)

    suspend fun upsertMenuItem(item: MenuItemEntity)
}
