/*
 * Turns the owner's saved price settings into the pay tiers a buyer can choose, and maps a paid
 * amount or coin-pulse count back to one of them. Every lookup goes through values(), which
 * rereads the preferences on each call. Until bind has run, only the defaults are returned.
 */
package com.peltelix.app.credit

import android.content.Context
import com.peltelix.app.ui.L
import com.peltelix.app.util.Money

/**
 * A pay tier on the payment screen: a price in cents and the play time it buys.
 *
 * Prices are read from the `play_prices` entry of the `owner_settings`
 * SharedPreferences, stored as comma-separated "minutes:cents" pairs.
 * Malformed pairs are skipped. Without a bound context or saved prices the
 * built-in defaults are used.
 *
 * Call [bind] once at startup so [values] can read the saved prices.
 */
class CreditTier(val cents: Int, val seconds: Long) {

    /**
     * Minutes come from integer division, so 600 seconds shows 10 and 630 seconds would also show
     * 10.
     */
    val label: String
        get() = L.t(
            "tierLabel",
            Money.fmt(cents),
            seconds / 60,
        )

    override fun equals(other: Any?): Boolean =
        other is CreditTier && other.cents == cents && other.seconds == seconds

    override fun hashCode(): Int = cents * 31 + seconds.toInt()

    companion object {
        // Volatile so that a context bound on one thread is seen by values() running on another.
        @Volatile
        private var appCtx: Context? = null

        /** Used when no context is bound or no prices are saved. */
        private val DEFAULTS = listOf(
            CreditTier(500, 600),
            CreditTier(900, 1_200),
            CreditTier(1_200, 1_800),
        )

        /**
         * Keeps the application context so [values] can read the saved prices.
         */
        fun bind(ctx: Context) {
            appCtx = ctx.applicationContext
        }

        fun values(): List<CreditTier> {
            val ctx = appCtx ?: return DEFAULTS
            val prefs =
                ctx.getSharedPreferences(
                    "owner_settings",
                    Context.MODE_PRIVATE,
                ) ?: return DEFAULTS
            val saved = prefs.getString("play_prices", null) ?: return DEFAULTS
            // For example, "10:500,x,20:900" gives (500 cents, 600 s) and (900 cents, 1200 s). If
            // every pair is rejected, the result is an empty list rather than DEFAULTS.
            return saved
                .split(",")
                .mapNotNull { pair ->
                    val parts = pair.split(":")
                    if (parts.size != 2) {
                        return@mapNotNull null
                    }
                    val minutes = parts[0].toIntOrNull() ?: return@mapNotNull null
                    val cents = parts[1].toIntOrNull() ?: return@mapNotNull null
                    if (minutes <= 0 || cents <= 0) {
                        return@mapNotNull null
                    }
                    // The 60L makes the product a Long, so large minute values do not overflow
                    // Int.
                    CreditTier(cents, minutes * 60L)
                }
        }

        // When several tiers share a price, the first one listed wins. Returns null when no tier
        // matches.
        fun fromCents(cents: Int): CreditTier? = values().firstOrNull { it.cents == cents }

        // Each pulse counts as 100 cents.
        fun fromCoinPulses(pulses: Int): CreditTier? = fromCents(pulses * 100)
    }
}
