/*
 * Stores the kiosk's venue and table identity and the set of disabled game ids in one private
 * preferences file, and reads each value back with a fixed fallback when it is absent. To toggle a
 * game, it reads the disabled set, copies it, adds or removes one id and writes the whole set
 * back.
 */
package com.peltelix.app.sync

import android.content.Context
import android.content.SharedPreferences

object FirebaseSync {

    private const val PREFS = "firebase_sync_prefs"
    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Returns "venue" or "table" both when the key is missing and when the stored value reads back
     * as null.
     */
    fun getRestaurantId(c: Context): String = prefs(c).getString("restaurant_id", "venue") ?: "venue"
    fun getTableId(c: Context): String = prefs(c).getString("table_id", "table") ?: "table"
    fun getRestaurantNameLocal(c: Context): String = prefs(c).getString("restaurant_name_local", "") ?: ""
    fun getTableNameLocal(c: Context): String = prefs(c).getString("table_name_local", "") ?: ""

    /**
     * Writes all four keys in one apply. Names are trimmed but ids are stored as given, so a
     * caller changing one field must pass the current values of the other three.
     */
    fun saveIdentity(c: Context, restId: String, restName: String, tableId: String, tableName: String) {
        prefs(c).edit()
            .putString("restaurant_id", restId)
            .putString("restaurant_name_local", restName.trim())
            .putString("table_id", tableId)
            .putString("table_name_local", tableName.trim())
            .apply()
    }

    fun getDisabledGames(c: Context): Set<String> {
        return prefs(c).getStringSet("disabled_game_ids", emptySet()) ?: emptySet()
    }

    fun setDisabledGames(c: Context, ids: Set<String>) {
        prefs(c).edit().putStringSet("disabled_game_ids", ids).apply()
    }

    fun setGameEnabled(context: Context, gameId: String, enabled: Boolean) {
        // Edits a mutable copy rather than the returned set. Enabling an id that is not in the
        // set, or disabling one that already is, leaves the stored set unchanged.
        val current = getDisabledGames(context).toMutableSet()
        if (enabled) current.remove(gameId) else current.add(gameId)
        setDisabledGames(context, current)
    }

    // No-op stubs
    fun init(context: Context) {
    }

    fun stop() {
    }

    fun pushSession(context: Context, gamePackage: String, startMs: Long, durationSecs: Long, amountCents: Int) {
    }

    fun pushTransaction(context: Context, type: String, amountCents: Int, secondsAdded: Long) {
    }

    fun pushMenuItems(context: Context) {
    }
}
