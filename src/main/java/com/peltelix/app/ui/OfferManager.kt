/*
 * Decides whether to suggest one extra menu item after an order, using owner settings and its own
 * preferences file as shared state. recordOrder stores the order and sets a pending flag.
 * nextOffer runs the gate checks on the IO dispatcher and returns the first qualifying menu item.
 * markShown must then be called to clear the flag and advance the cooldown and the daily count;
 * until it is, nextOffer can keep returning an offer whenever the gates pass.
 */
package com.peltelix.app.ui

import android.content.Context
import com.peltelix.app.cloud.Cloud
import com.peltelix.app.menu.MenuRepository
import com.peltelix.app.orders.OrderLineItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Upsell engine: after an order it may suggest one available, non-alcoholic menu item from the
 * owner-chosen categories that was not part of that order.
 *
 *   1. Master kill-switch — nothing is offered unless the owner enables it.
 *   2. Offers only while food orders are on and an order is pending.
 *   3. Delay after the order (owner setting, 1..120 minutes).
 *   4. Global cooldown of 15 minutes and at most 3 offers per day.
 *   5. Only owner-chosen categories, never alcohol, only available items.
 */
object OfferManager {
    /** Global cooldown between two offers. */
    private const val MIN_GAP_MS = 15 * 60 * 1000L
    /**
     * Compared against offers_today, which is treated as 0 whenever the stored offer_day is not
     * today.
     */
    private const val MAX_PER_DAY = 3
    private const val PREFS = "offers_state"

    /** Alcohol filter — regex over category + name. Alcohol never earns an offer. */
    private val ALCOHOL = Regex(
        "beer|wine|spirit|cocktail|alcohol|whisk|vodka|\\bgin\\b|\\brum\\b|champagne|prosecco|lager|cider|liquor|tequila|\\bbar\\b",
        RegexOption.IGNORE_CASE,
    )

    data class Offer(val itemId: Int, val itemName: String, val priceCents: Int, val minutes: Int, val basedOn: String)

    /**
     * Offer bookkeeping is kept in a separate file from the owner settings that owner() reads.
     */
    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private fun owner(c: Context) = c.getSharedPreferences("owner_settings", Context.MODE_PRIVATE)

    // ── OWNER SETTINGS (read only) ──
    /** Master kill-switch. Default false = no offers. */
    fun enabled(ctx: Context): Boolean = owner(ctx).getBoolean("offers_enabled", false)
    /**
     * Offer lifetime in minutes, copied into Offer.minutes and clamped to 1..30, so a stored 0
     * becomes 1 and 45 becomes 30.
     */
    fun minutes(ctx: Context): Int = owner(ctx).getInt("offer_minutes", 5).coerceIn(1, 30)
    /** Minutes to wait after an order before offering; default 10, limited to 1..120. */
    fun delayMin(ctx: Context): Int = owner(ctx).getInt("offer_delay_min", 10).coerceIn(1, 120)
    /** Owner-chosen categories, comma-separated, lowercase; alcohol inside them is still filtered out. */
    private fun categories(c: Context): List<String> =
        (owner(c).getString("offer_categories", "") ?: "").split(",").map { it.trim().lowercase() }.filter { it.isNotEmpty() }

    /** Records the time and item names of the last order and marks an offer as pending. */
    fun recordOrder(ctx: Context, items: List<OrderLineItem>) {
        // An empty order records nothing and leaves any earlier pending state as it was.
        if (items.isEmpty()) return
        // Names are joined with "|" here and split on it in nextOffer, so a name containing "|" is
        // read back as two names.
        prefs(ctx).edit()
            .putLong("last_order_at", System.currentTimeMillis())
            .putString("last_order_names", items.joinToString("|") { it.name })
            .putBoolean("offer_pending", true)
            .apply()
    }

    /**
     * Returns an offer to show or null. Order of checks:
     * kill-switch and food toggle → pending order → delay → cooldown → day limit → categories → item selection.
     */
    suspend fun nextOffer(ctx: Context): Offer? = withContext(Dispatchers.IO) {
        if (!enabled(ctx)) return@withContext null
        if (!Cloud.foodOn()) return@withContext null
        val p = prefs(ctx)
        if (!p.getBoolean("offer_pending", false)) return@withContext null
        val now = System.currentTimeMillis()
        // Example: with a delay of 10 and an order at 12:00, no offer appears before 12:10. A
        // missing last_order_at reads as 0, which always counts as old enough.
        if (now - p.getLong("last_order_at", 0L) < delayMin(ctx) * 60_000L) return@withContext null
        // With no earlier offer, the default of 0 passes the cooldown at once.
        if (now - p.getLong("last_offer_at", 0L) < MIN_GAP_MS) return@withContext null
        // Whole days since the epoch in UTC, so the daily limit resets at UTC midnight.
        val day = now / 86_400_000L
        // The daily counter only counts when it belongs to today.
        if ((if (p.getLong("offer_day", -1L) == day) p.getInt("offers_today", 0) else 0) >= MAX_PER_DAY) return@withContext null

        // If no categories are configured, no offer is made at all.
        val cats = categories(ctx); if (cats.isEmpty()) return@withContext null
        val lastNames = (p.getString("last_order_names", "") ?: "").split("|").filter { it.isNotEmpty() }
        if (lastNames.isEmpty()) return@withContext null

        val repo = MenuRepository(ctx)
        val all = repo.getAllItems()
        // Categories match by lowercase substring, so "drink" matches "Soft Drinks". The first
        // item in repository order that passes every test is chosen.
        val pick = all.firstOrNull { it.isAvailable &&                                     // kiosk-side availability
            cats.any { cc -> it.category.lowercase().contains(cc) } &&                       // only owner-chosen categories
            !ALCOHOL.containsMatchIn(it.category + " " + it.name) &&                     // never alcohol
            it.name !in lastNames }                                                      // not the same as the last order
            ?: return@withContext null
        // basedOn is always the first name of the last order, whichever item was picked.
        Offer(pick.id, pick.name, pick.priceCents, minutes(ctx), lastNames.first())
    }

    /** Call after the offer was shown — starts the cooldown clock and the day counter. */
    fun markShown(ctx: Context) {
        val now = System.currentTimeMillis(); val day = now / 86_400_000L
        val p = prefs(ctx)
        // Uses the same stale-day rule as nextOffer: a counter from an earlier day restarts at 0,
        // so the first offer of a day stores 1.
        val today = if (p.getLong("offer_day", -1) == day) p.getInt("offers_today", 0) else 0
        // The next recordOrder sets offer_pending again, which re-arms nextOffer.
        p.edit().putLong("last_offer_at", now).putLong("offer_day", day).putInt("offers_today", today + 1).putBoolean("offer_pending", false).apply() // one offer per order
    }
}
