package com.peltelix.app.cloud

import com.peltelix.app.games.GameScanner

/**
 * Maps the app's internal game ids (internal.*) to the game ids used by the web dashboard.
 */
object GameIds {

    // Internal game id -> dashboard game id.
    private val MAP = mapOf(
        "internal.tictactoe"       to "tictactoe",
        "internal.memorymatch"     to "memorymatch",
        "internal.snake"           to "snake",
        "internal.poker"           to "texas-holdem",
        "internal.plasmahockey"    to "plasma-hockey",
        "internal.coloring"        to "coloring",
        "internal.backgammon"      to "backgammon",
        "internal.roulette"        to "roulette",
        "internal.blackjack"       to "blackjack",
        "internal.truthordare"     to "truth-or-dare",
        "internal.uno"             to "uno",
        "internal.findmatch"       to "find-match",
        "internal.cuppong"         to "cup-pong",
        "internal.snakesladders"   to "snakes-ladders",
        "internal.ludo2"           to "ludo2",
        "internal.chinesecheckers" to "chinese-checkers",
        "internal.dotsboxes"       to "dots-boxes",
        "internal.fourinarow"      to "four-in-a-row",
        "internal.drawguess"       to "draw-guess",
        "internal.mancala"         to "mancala",
        "internal.checkers"        to "checkers",
        "internal.chess"           to "chess",
        "internal.skyline"         to "skyline",
        "internal.carrom"          to "carrom",
        "internal.dominoes"        to "dominoes",
        "internal.mahjong"         to "mahjong",
        "internal.stormtower"      to "storm-tower",
        "internal.archery"         to "archery",
    )

    /** Returns the dashboard game id, or null if this internal game has no dashboard entry. */
    fun dashboardId(appId: String): String? = MAP[appId]

    /** Ids of every internal game known to [GameScanner]. */
    fun allInternal(): Set<String> = GameScanner.INTERNAL_GAMES.map { it.id }.toSet()

    /** Dashboard game ids that are priced as table games only. */
    val TABLE_ONLY: Set<String> = setOf("texas-holdem", "uno", "draw-guess")
}
