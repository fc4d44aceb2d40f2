/*
 * Keeps the kiosk's play-time balance, its money transactions and its play sessions in the local
 * database through KioskDao, and sends each credit grant to FirebaseSync. Paid top-ups and bonuses
 * both raise the balance, log a transaction with the same timestamp, then push it; play time is
 * taken off one second at a time. The reporting methods pass straight through to the DAO and turn
 * null totals into zero.
 */
package com.peltelix.app.credit

import android.content.Context
import com.peltelix.app.db.CreditEntity
import com.peltelix.app.db.DailyRevenueRow
import com.peltelix.app.db.GameStatRow
import com.peltelix.app.db.KioskDao
import com.peltelix.app.db.KioskDatabase
import com.peltelix.app.db.SessionEntity
import com.peltelix.app.db.TransactionEntity
import com.peltelix.app.sync.FirebaseSync
import kotlinx.coroutines.flow.Flow

/**
 * Reads and writes the kiosk's credit balance, transactions and play sessions.
 */
class CreditRepository(private val ctx: Context) {
    private val dao: KioskDao = KioskDatabase.get(ctx).dao()

    val creditFlow: Flow<CreditEntity?> = dao.observeCredit()

    /**
     * Writes a default row only when none exists, so calling it again leaves a stored balance
     * alone.
     */
    suspend fun ensureInitialised() {
        if (dao.getCredit() == null) dao.upsertCredit(CreditEntity())
    }

    /**
     * With no credit row yet, the balance reads as 0 rather than null.
     */
    suspend fun getBalanceSeconds(): Long = dao.getCredit()?.balanceSeconds ?: 0L

    suspend fun addCredit(tier: CreditTier, type: String) {
        val now = System.currentTimeMillis()
        dao.addCredit(tier.seconds, tier.cents, now)
        dao.insertTransaction(TransactionEntity(timestampMs = now, type = type, amountCents = tier.cents, secondsAdded = tier.seconds))
        FirebaseSync.pushTransaction(ctx, type, tier.cents, tier.seconds)
    }

    /** Adds time without any money changing hands. */
    suspend fun addBonusSeconds(seconds: Long, type: String) {
        val now = System.currentTimeMillis()
        dao.addCredit(seconds, 0, now)
        dao.insertTransaction(TransactionEntity(timestampMs = now, type = type, amountCents = 0, secondsAdded = seconds))
        FirebaseSync.pushTransaction(ctx, type, 0, seconds)
    }

    /**
     * Reads, subtracts and writes back, never going below zero: a balance of 5 becomes 4, and 0
     * stays 0. The caller gets the new value, so it can see when time runs out.
     */
    suspend fun deductOneSecond(): Long {
        val current = dao.getCredit()?.balanceSeconds ?: 0L
        val next = (current - 1).coerceAtLeast(0L)
        dao.setBalanceSeconds(next)
        return next
    }

    suspend fun setBalanceSeconds(seconds: Long) {
        dao.setBalanceSeconds(seconds)
    }

    suspend fun recentTransactions(): List<TransactionEntity> = dao.recentTransactions()

    /**
     * The end time is worked out, not measured: a start of 1000 ms with 90 seconds gives endMs
     * 91000.
     */
    suspend fun logSession(gamePackage: String, startMs: Long, durationSeconds: Long, amountCents: Int) {
        dao.insertSession(
            SessionEntity(
                startMs = startMs,
                endMs = startMs + durationSeconds * 1000,
                durationSeconds = durationSeconds,
                gamePackage = gamePackage,
                amountCents = amountCents,
            )
        )
    }

    /**
     * A sum over no rows comes back null and is turned into 0.
     */
    suspend fun totalRevenueCents(fromMs: Long): Int = dao.totalRevenueCents(fromMs) ?: 0
    suspend fun transactionCount(fromMs: Long): Int = dao.transactionCount(fromMs)
    suspend fun dailyRevenue(fromMs: Long): List<DailyRevenueRow> = dao.dailyRevenue(fromMs)
    suspend fun gameStats(): List<GameStatRow> = dao.gameStats()
    suspend fun sessionCount(fromMs: Long): Int = dao.sessionCount(fromMs)
    suspend fun totalPlaySeconds(fromMs: Long): Long = dao.totalPlaySeconds(fromMs) ?: 0L
    suspend fun recentSessions(): List<SessionEntity> = dao.recentSessions()
}
