/*
 * Describes one game that ships inside the app: its internal.* id, display label, tile icon and
 * player-count text. intent() says which screen plays it: plasma hockey is the native
 * AirHockeyActivity, every other game is a bundled HTML page in WebGameActivity, picked by a slug
 * made from the game's dashboard id (GameIds). The pages WebGameActivity treats as standalone get
 * the "html." prefix; the rest go through the shared launcher page.
 */
package com.peltelix.app.games

import android.content.Context
import android.content.Intent
import androidx.annotation.DrawableRes
import com.peltelix.app.cloud.GameIds

data class InternalGame(
    val id: String,
    val label: String,
    @DrawableRes val icon: Int,
    /** Player count label, e.g. "2 Players". */
    val playerCount: String,
) {
    /**
     * "html.<dashboard id>" for a standalone page, the bare dashboard id otherwise; a game without
     * a dashboard id falls back to its own id.
     */
    val slug: String
        get() {
            val dashboardId = GameIds.dashboardId(id) ?: id
            return if (dashboardId in STANDALONE) "html.$dashboardId" else dashboardId
        }

    fun intent(ctx: Context): Intent =
        if (id == "internal.plasmahockey") Intent(ctx, AirHockeyActivity::class.java)
        else Intent(ctx, WebGameActivity::class.java).putExtra(WebGameActivity.EXTRA_GAME_SLUG, slug)

    companion object {
        /** Dashboard ids whose page WebGameActivity loads directly as <id>.html. */
        val STANDALONE = setOf("truth-or-dare", "mahjong", "texas-holdem", "dominoes", "uno")
    }
}
