/*
 * Routes the owner-editable settings named by the K_ keys to wherever each one is stored. The
 * identity names go through FirebaseSync, the screensaver values through ScreensaverActivity, the
 * menu flag through MenuRepository, and the rest into a private owner_settings preferences file.
 * save walks a map of changes and writes each one through applyLocal, and getLocal reads one key
 * back with the same routing. Values arrive as Any, so writes coerce them to Int, Boolean or
 * String and fall back to defaults when they do not fit. Changes to the bonus settings also reload
 * FoodBonus.
 */
package com.peltelix.app.sync

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import com.peltelix.app.menu.MenuRepository
import com.peltelix.app.ui.AppTheme
import com.peltelix.app.ui.FoodBonus
import com.peltelix.app.ui.ScreensaverActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow

object OwnerSettings {

    enum class Status { SYNCED, SYNCING, OFFLINE }

    /**
     * Observable sync state that collectors can watch; it starts as SYNCED. A save sets it from the
     * network, and an OFFLINE state goes back to SYNCED when Cloud hears the network return.
     */
    val status = MutableStateFlow(Status.SYNCED)

    /**
     * Coroutine scope on the IO dispatcher; its SupervisorJob stops one failed child from
     * cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Setting keys.
    const val K_REST_NAME: String      = "restaurant_name"
    const val K_TABLE_NAME: String     = "table_name"
    const val K_SS_TEXT: String        = "screensaver_text"
    const val K_SS_TIMEOUT: String     = "screensaver_timeout"
    const val K_SHOW_MENU: String      = "show_menu"
    const val K_BONUS_SPEND: String    = "bonus_spend_cents"
    const val K_BONUS_MIN: String      = "bonus_minutes"
    const val K_OFFERS_ON: String      = "offers_enabled"
    const val K_OFFER_MIN: String      = "offer_minutes"
    const val K_OFFER_DELAY: String    = "offer_delay_min"
    const val K_OFFER_CATS: String     = "offer_categories"
    const val K_THEME: String          = "app_theme"
    const val K_FAMILY: String         = "family_mode"

    private const val TAG = "OwnerSettings"

    /**
     * Lists every recognised key. getLocal and applyLocal each handle exactly these keys, so a new
     * setting has to be added in all three places.
     */
    val ALL_KEYS: List<String> = listOf(
        K_REST_NAME, K_TABLE_NAME, K_SS_TEXT, K_SS_TIMEOUT,
        K_SHOW_MENU, K_BONUS_SPEND, K_BONUS_MIN, K_OFFERS_ON,
        K_OFFER_MIN, K_OFFER_DELAY, K_OFFER_CATS, K_THEME, K_FAMILY,
    )

    fun reconcile(ctx: Context) { /* no-op */ }

    /**
     * Keys that applyLocal does not match are skipped silently, and the writes happen in the map's
     * iteration order.
     */
    fun save(ctx: Context, changes: Map<String, Any>) {
        // Writes each value to local storage.
        for ((key, value) in changes) {
            applyLocal(ctx, key, value)
        }
        status.value = if (isOnline(ctx)) Status.SYNCED else Status.OFFLINE
    }

    /**
     * Returns true only when the active network reports internet capability. With no active
     * network the capabilities are null, which gives false, and any exception from the system
     * service also gives false.
     */
    fun isOnline(ctx: Context): Boolean {
        return try {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val caps = cm.getNetworkCapabilities(cm.activeNetwork)
            caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        } catch (_: Exception) { false }
    }

    /**
     * Returns null for unknown keys. These defaults are what a reader sees before anything is
     * saved: for example, a missing bonus spend reads as 5000 cents and missing bonus minutes as
     * 5.
     */
    fun getLocal(ctx: Context, key: String): Any? {
        return when (key) {
            K_REST_NAME    -> FirebaseSync.getRestaurantNameLocal(ctx)
            K_TABLE_NAME   -> FirebaseSync.getTableNameLocal(ctx)
            K_SS_TEXT      -> ScreensaverActivity.getText(ctx)
            K_SS_TIMEOUT   -> ScreensaverActivity.getTimeoutMins(ctx)
            K_SHOW_MENU    -> MenuRepository(ctx).showMenuOnDevice
            K_BONUS_SPEND  -> prefs(ctx).getInt("bonus_spend_cents", FoodBonus.DEFAULT_SPEND_STEP_CENTS)
            K_BONUS_MIN    -> prefs(ctx).getInt("bonus_minutes", FoodBonus.DEFAULT_BONUS_MINUTES)
            K_OFFERS_ON    -> prefs(ctx).getBoolean("offers_enabled", false)
            K_OFFER_MIN    -> prefs(ctx).getInt("offer_minutes", 5)
            K_OFFER_DELAY  -> prefs(ctx).getInt("offer_delay_min", 10)
            K_OFFER_CATS   -> prefs(ctx).getString("offer_categories", "") ?: ""
            K_THEME        -> AppTheme.current(ctx)
            K_FAMILY       -> prefs(ctx).getBoolean("family_mode", false)
            else           -> null
        }
    }

    // ── Internal helpers ─────────────────────────────────────────────────────

    private const val PREFS = "owner_settings"
    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun applyLocal(ctx: Context, key: String, value: Any) {
        when (key) {
            // Changing one name rewrites the whole identity, so the other name and both ids are
            // read first and passed back unchanged.
            K_REST_NAME   -> FirebaseSync.saveIdentity(ctx, FirebaseSync.getRestaurantId(ctx), value.toString(), FirebaseSync.getTableId(ctx), FirebaseSync.getTableNameLocal(ctx))
            K_TABLE_NAME  -> FirebaseSync.saveIdentity(ctx, FirebaseSync.getRestaurantId(ctx), FirebaseSync.getRestaurantNameLocal(ctx), FirebaseSync.getTableId(ctx), value.toString())
            K_SS_TEXT     -> ScreensaverActivity.saveSettings(ctx, value.toString(), ScreensaverActivity.getTimeoutMins(ctx))
            // Accepts a Number or a numeric string, so "15" gives 15, while a value such as "abc"
            // becomes 0.
            K_SS_TIMEOUT  -> ScreensaverActivity.saveSettings(ctx, ScreensaverActivity.getText(ctx), (value as? Number)?.toInt() ?: value.toString().toIntOrNull() ?: 0)
            // A value that is not a Boolean returns from applyLocal without writing anything,
            // whereas the offers and family flags store false in that case.
            K_SHOW_MENU   -> MenuRepository(ctx).showMenuOnDevice = value as? Boolean ?: return
            // apply updates the in-memory preferences at once, so the FoodBonus.load that follows
            // reads the new value even before the disk write finishes.
            K_BONUS_SPEND -> { prefs(ctx).edit().putInt("bonus_spend_cents", toInt(value)).apply(); FoodBonus.load(ctx) }
            K_BONUS_MIN   -> { prefs(ctx).edit().putInt("bonus_minutes", toInt(value)).apply(); FoodBonus.load(ctx) }
            K_OFFERS_ON   -> prefs(ctx).edit().putBoolean("offers_enabled", value as? Boolean ?: false).apply()
            K_OFFER_MIN   -> prefs(ctx).edit().putInt("offer_minutes", toInt(value)).apply()
            K_OFFER_DELAY -> prefs(ctx).edit().putInt("offer_delay_min", toInt(value)).apply()
            K_OFFER_CATS  -> prefs(ctx).edit().putString("offer_categories", value.toString()).apply()
            // A theme name not in AppTheme.ALL is stored as forest instead.
            K_THEME       -> prefs(ctx).edit().putString("app_theme", value.toString().let { if (it in AppTheme.ALL) it else "forest" }).apply()
            K_FAMILY      -> prefs(ctx).edit().putBoolean("family_mode", value as? Boolean ?: false).apply()
        }
    }

    /**
     * Numbers are truncated, so 2.9 gives 2. Strings must parse as whole integers, so "7" gives 7,
     * while "7.5" or " 7" fail and give 0.
     */
    private fun toInt(v: Any): Int = (v as? Number)?.toInt() ?: v.toString().toIntOrNull() ?: 0

    @Suppress("unused") private fun localTs(ctx: Context, key: String): Long = prefs(ctx).getLong("ts_$key", 0L)
    @Suppress("unused") private fun isDirty(ctx: Context, key: String): Boolean = prefs(ctx).getBoolean("dirty_$key", false)
}
