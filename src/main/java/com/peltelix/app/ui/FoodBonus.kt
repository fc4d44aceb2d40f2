/*
 * Computes extra play time for a food order from owner-configured settings and turns it into
 * display lines. load copies the settings into volatile fields, and every calculation and text
 * method reads those fields, so results follow the most recent load. totalBonusSeconds adds the
 * spend steps to the super units and caps the sum. describe picks a message from that total and
 * from the amount still needed for the next step.
 */
package com.peltelix.app.ui

import android.content.Context
import com.peltelix.app.util.Money

/**
 * Extra play time earned by ordering food.
 *
 * Every spend step of an order earns bonus minutes; each super-bonus unit adds a fixed
 * [SUPER_BONUS_SECONDS]; [MAX_ORDER_BONUS_SECONDS] caps the whole order (base + super).
 * Live values are loaded from the "owner_settings" prefs.
 */
object FoodBonus {

    const val DEFAULT_SPEND_STEP_CENTS = 5000
    const val DEFAULT_BONUS_MINUTES = 5

    // Live values; these are only the fallback until [load] runs.
    // ENABLED turns the spend bonus on/off; the super bonus still applies when it is off.
    @Volatile var ENABLED = true
    @Volatile var SPEND_STEP_CENTS = DEFAULT_SPEND_STEP_CENTS
    @Volatile var BONUS_SECONDS_PER_STEP = DEFAULT_BONUS_MINUTES * 60L

    @Volatile var SUPER_BONUS_SECONDS = 120L
    // Order-level cap on earned bonus (base + super).
    @Volatile var MAX_ORDER_BONUS_SECONDS = 1800L

    /** Short rule line; when the spend bonus is off, the super bonus line instead. */
    fun shortRule(): String =
        if (none()) "" else if (ENABLED)
            L.t("bonus.short", Money.short(SPEND_STEP_CENTS), BONUS_SECONDS_PER_STEP / 60)
        else L.t("bonus.super", SUPER_BONUS_SECONDS / 60)

    /** Full rule line (same switch handling as [shortRule]). */
    fun longRule(): String =
        if (none()) "" else if (ENABLED)
            L.t("bonus.long", Money.short(SPEND_STEP_CENTS), BONUS_SECONDS_PER_STEP / 60)
        else L.t("bonus.super", SUPER_BONUS_SECONDS / 60)

    /** Are BOTH bonuses off, so there is nothing to advertise? */
    fun none(): Boolean = !ENABLED && SUPER_BONUS_SECONDS <= 0L

    /** Whether the bonus menu is currently open. */
    @Volatile var menuOpen = false

    /** The most recent transient notice. */
    @Volatile var lastNotice: String? = null

    /** Load the live rate settings from the owner prefs. */
    fun load(context: Context) {
        val p = context.getSharedPreferences("owner_settings", Context.MODE_PRIVATE)
        ENABLED = p.getBoolean("bonus_enabled", true)
        // Each setting is clamped. The step is at least 100 cents, so the division and modulo
        // below never see zero. Per-step and cap minutes are at least 1, and super minutes are at
        // least 0.
        SPEND_STEP_CENTS = p.getInt("bonus_spend_cents", DEFAULT_SPEND_STEP_CENTS).coerceAtLeast(100)
        BONUS_SECONDS_PER_STEP = p.getInt("bonus_minutes", DEFAULT_BONUS_MINUTES).coerceAtLeast(1) * 60L
        SUPER_BONUS_SECONDS = p.getInt("super_minutes", 2).coerceAtLeast(0) * 60L
        MAX_ORDER_BONUS_SECONDS = p.getInt("max_bonus_minutes", 30).coerceAtLeast(1) * 60L
    }

    /** Seconds earned from one order/basket of [totalCents] on the spend-based bonus (0 when off). */
    fun bonusSecondsFor(totalCents: Int): Long =
        if (!ENABLED) 0L else (totalCents / SPEND_STEP_CENTS) * BONUS_SECONDS_PER_STEP

    /** Total bonus for the order: spend rate + [superUnits] × super bonus, capped to the order max. */
    fun totalBonusSeconds(totalCents: Int, superUnits: Int): Long {
        // With the defaults (a 5000-cent step worth 300 s), 12000 cents gives 2 whole steps, or
        // 600 s. One super unit at 120 s brings it to 720 s, which is under the 1800 s cap.
        val raw = bonusSecondsFor(totalCents) + superUnits * SUPER_BONUS_SECONDS
        return raw.coerceAtMost(MAX_ORDER_BONUS_SECONDS)
    }

    /** Cents still needed on this order for its next bonus step (SPEND_STEP when at a multiple). */
    fun centsToNextBonus(totalCents: Int): Int =
        SPEND_STEP_CENTS - (totalCents % SPEND_STEP_CENTS)

    /** Bonus line for an order of [totalCents] with [superUnits] super-bonus items. */
    fun describe(totalCents: Int, superUnits: Int = 0): String {
        val sec = totalBonusSeconds(totalCents, superUnits)
        val minsPerStep = BONUS_SECONDS_PER_STEP / 60
        val toGo = Money.fmt(centsToNextBonus(totalCents))
        if (none()) return ""
        // With the spend bonus off, only super units can earn time, so the line shows their total
        // or nothing. Minutes come from integer division and round down.
        return if (!ENABLED) {
            if (sec > 0L) L.t("bonus.with", sec / 60) else ""
        } else if (sec <= 0L) {
            // No time has been earned yet, so the line invites more spending. For example, 3000
            // cents with no super units gives 0 s, and centsToNextBonus returns 2000 cents to go
            // for 5 minutes.
            L.t("bonus.unlock", toGo, minsPerStep)
        } else {
            val add = sec / 60
            // Once the cap is reached, more spending adds nothing, so the hint about the next step
            // is left out.
            if (sec >= MAX_ORDER_BONUS_SECONDS)
                L.t("bonus.with", add)
            else
                L.t("bonus.withMore", add, toGo, minsPerStep)
        }
    }
}
