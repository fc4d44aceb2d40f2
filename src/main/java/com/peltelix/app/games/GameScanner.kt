/*
 * Lists the games a table may offer and starts them. The internal games are fixed here; the only
 * outside apps allowed are those in ALLOWED_PACKAGES (also the lock-task whitelist), and they are
 * listed only while installed. getInstalledGames drops the games staff switched off
 * (FirebaseSync's disabled set) and, with the owner's family mode on, the adult-only ones.
 * launchGame opens a game by its id or package name and reports whether it could.
 */
package com.peltelix.app.games

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import com.peltelix.app.R
import com.peltelix.app.sync.FirebaseSync

object GameScanner {

    /** Outside apps that may run as games (and may run in lock-task mode). */
    val ALLOWED_PACKAGES: List<String> = listOf("com.clavierhaus.gnubg")

    val INTERNAL_GAMES: List<InternalGame> = listOf(
        InternalGame("internal.uno", "Uno", R.drawable.ic_game_uno_neon, "2-4 Players"),
        InternalGame("internal.blackjack", "Blackjack", R.drawable.ic_game_blackjack_neon, "1 Player"),
        InternalGame("internal.plasmahockey", "Plasma Hockey", R.drawable.ic_game_plasmahockey_neon, "2 Players"),
        InternalGame("internal.snakesladders", "Snakes & Ladders", R.drawable.ic_game_snakesladders_neon, "2-4 Players"),
        InternalGame("internal.ludo2", "Ludo", R.drawable.ic_game_ludo2_neon, "2-4 Players"),
        InternalGame("internal.coloring", "Coloring", R.drawable.ic_game_coloring_neon, "1 Player"),
        InternalGame("internal.memorymatch", "Memory Match", R.drawable.ic_game_memorymatch_neon, "1-2 Players"),
        InternalGame("internal.snake", "Snake", R.drawable.ic_game_snake, "1 Player"),
        InternalGame("internal.findmatch", "Find the Match", R.drawable.ic_game_findmatch_neon, "1-2 Players"),
        InternalGame("internal.tictactoe", "Tic-Tac-Toe", R.drawable.ic_game_tictactoe, "2 Players"),
        InternalGame("internal.dotsboxes", "Dots & Boxes", R.drawable.ic_game_dotsboxes_neon, "2 Players"),
        InternalGame("internal.fourinarow", "Four in a Row", R.drawable.ic_game_fourinarow_neon, "2 Players"),
        InternalGame("internal.archery", "Archery", R.drawable.ic_game_archery_neon, "1-2 Players"),
        InternalGame("internal.cuppong", "Cup Pong", R.drawable.ic_game_cuppong_neon, "2 Players"),
        InternalGame("internal.truthordare", "Truth or Dare", R.drawable.ic_game_truthordare_neon, "2-4 Players"),
        InternalGame("internal.drawguess", "Draw & Guess", R.drawable.ic_game_drawguess_neon, "2-4 Players"),
        InternalGame("internal.carrom", "Carrom", R.drawable.ic_game_carrom_neon, "2 or 4 Players"),
        InternalGame("internal.backgammon", "Backgammon", R.drawable.ic_game_backgammon_neon, "2 Players"),
        InternalGame("internal.checkers", "Checkers", R.drawable.ic_game_checkers_neon, "2 Players"),
        InternalGame("internal.chess", "Chess", R.drawable.ic_game_chess_neon, "2 Players"),
        InternalGame("internal.chinesecheckers", "Chinese Checkers", R.drawable.ic_game_chinesecheckers_neon, "2-4 Players"),
        InternalGame("internal.mahjong", "Mahjong", R.drawable.ic_game_mahjong_neon, "1 Player"),
        InternalGame("internal.dominoes", "Dominoes", R.drawable.ic_game_dominoes_neon, "2-4 Players"),
        InternalGame("internal.mancala", "Mancala", R.drawable.ic_game_mancala_neon, "2 Players"),
        InternalGame("internal.skyline", "Skyline", R.drawable.ic_game_skyline_neon, "1 Player"),
        InternalGame("internal.poker", "Texas Hold'em", R.drawable.ic_game_poker, "2-4 Players"),
        InternalGame("internal.roulette", "Roulette", R.drawable.ic_game_roulette_neon, "1 Player"),
        InternalGame("internal.stormtower", "Storm Tower", R.drawable.ic_game_stormtower_neon, "1 Player"),
    )

    /**
     * Internal games in list order, then the allowed outside apps that are installed. For an
     * internal game the GameInfo package name is its internal.* id.
     */
    fun getInstalledGames(ctx: Context): List<GameInfo> {
        val disabled = FirebaseSync.getDisabledGames(ctx)
        val family = ctx.getSharedPreferences("owner_settings", Context.MODE_PRIVATE)
            .getBoolean("family_mode", false)
        val games = INTERNAL_GAMES
            .filter { it.id !in disabled && !(family && GameCategories.adultOnly(it.id)) }
            .mapNotNull { g ->
                ContextCompat.getDrawable(ctx, g.icon)?.let { GameInfo(g.id, g.label, it, g.playerCount) }
            }
        val pm = ctx.packageManager
        val outside = ALLOWED_PACKAGES
            .filter { it !in disabled && pm.getLaunchIntentForPackage(it) != null }
            .mapNotNull { pkg ->
                runCatching {
                    val info = pm.getApplicationInfo(pkg, 0)
                    GameInfo(pkg, pm.getApplicationLabel(info).toString(), pm.getApplicationIcon(info))
                }.getOrNull()
            }
        return games + outside
    }

    /**
     * Starts an internal game by id or an allowed app by package name. NEW_TASK lets the
     * application context start it. False when the id is unknown or the start fails.
     */
    fun launchGame(ctx: Context, id: String): Boolean {
        val intent: Intent = INTERNAL_GAMES.firstOrNull { it.id == id }?.intent(ctx)
            ?: (if (id in ALLOWED_PACKAGES) ctx.packageManager.getLaunchIntentForPackage(id) else null)
            ?: return false
        return try {
            ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (e: Exception) {
            Log.e("GameScanner", "launch failed for $id: ${e.message}")
            false
        }
    }
}
