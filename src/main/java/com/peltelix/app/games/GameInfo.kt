/*
 * Describes one game entry by package name, label, icon and player-count text; appName simply
 * returns label.
 */
package com.peltelix.app.games

import android.graphics.drawable.Drawable

data class GameInfo(
    val packageName: String,
    val label: String,
    val icon: Drawable,
    /** Player count label, e.g. "1 Player". */
    val playerCount: String = "1 Player"
) {
    // Alias for label.
    val appName: String get() = label
}
