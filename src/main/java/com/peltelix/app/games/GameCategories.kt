/*
 * Holds fixed category strings and a static table from game id to its tags. of() reads that table,
 * while isCasino, is18 and adultOnly check hard-coded id sets that ignore the tags.
 */
package com.peltelix.app.games

/**
 * Game-category taxonomy. Every internal game gets one or more
 * category tags.
 */
object GameCategories {
    /**
     * Tags are display strings, so ORDER, DEFAULT and every map entry must use these exact texts.
     */
    const val POPULAR = "Popular"
    const val KIDS    = "Kids"
    const val BOARD   = "Board games"
    const val PARTY   = "Party"
    const val CARDS   = "Cards & luck"

    /** Display order of the categories. */
    val ORDER = listOf(KIDS, BOARD, PARTY, CARDS, POPULAR)

    /** Default category. */
    val DEFAULT = KIDS

    /**
     * gameId → all the categories it belongs to. Unknown ids fall back
     * to BOARD so a typo doesn't hide a game.
     */
    private val map: Map<String, List<String>> = mapOf(
        "internal.uno"           to listOf(KIDS, CARDS, POPULAR),
        "internal.blackjack"     to listOf(CARDS, POPULAR),
        "internal.plasmahockey"  to listOf(KIDS, PARTY, POPULAR),
        "internal.snakesladders" to listOf(KIDS, BOARD, POPULAR),
        "internal.ludo2"         to listOf(KIDS, BOARD, POPULAR),

        // Kids
        "internal.coloring"      to listOf(KIDS),
        "internal.memorymatch"   to listOf(KIDS),
        "internal.snake"         to listOf(KIDS),
        "internal.findmatch"     to listOf(KIDS, PARTY),
        "internal.tictactoe"     to listOf(KIDS, BOARD),
        "internal.dotsboxes"     to listOf(KIDS, BOARD),
        "internal.fourinarow"    to listOf(KIDS, BOARD),
        "internal.archery"       to listOf(KIDS, PARTY),

        // Party
        "internal.cuppong"       to listOf(PARTY, POPULAR),
        "internal.truthordare"   to listOf(PARTY, POPULAR),
        "internal.drawguess"     to listOf(PARTY, POPULAR),
        "internal.carrom"        to listOf(BOARD, PARTY),

        // Board games
        "internal.backgammon"    to listOf(BOARD),
        "internal.checkers"      to listOf(BOARD),
        "internal.chess"         to listOf(BOARD),
        "internal.chinesecheckers" to listOf(BOARD),
        "internal.mahjong"       to listOf(BOARD),
        "internal.dominoes"      to listOf(BOARD),
        "internal.mancala"       to listOf(BOARD),
        "internal.skyline"       to listOf(BOARD, POPULAR),

        // Cards & luck
        "internal.poker"         to listOf(CARDS),
        "internal.roulette"      to listOf(CARDS),
        "internal.stormtower"    to listOf(CARDS)
    )

    /**
     * Returns the mapped list in its declared order, so internal.uno yields Kids, Cards & luck,
     * Popular. Any id not in the map, including one that differs only in case, yields a
     * one-element list holding BOARD.
     */
    fun of(gameId: String): List<String> {
        return map[gameId] ?: listOf(BOARD)
    }

    /** True for casino games. */
    fun isCasino(gameId: String) = gameId in setOf("internal.poker", "internal.roulette", "internal.blackjack")

    /** Games rated 18+. */
    val AGE_18 = setOf(
        "internal.poker",
        "internal.blackjack",
        "internal.truthordare",
        "internal.stormtower"
    )
    /**
     * Checks AGE_18 alone. adultOnly widens it: poker and blackjack match both is18 and isCasino,
     * roulette matches only isCasino, and cup pong is named directly.
     */
    fun is18(gameId: String) = gameId in AGE_18

    /** Games restricted to adults: 18+ games, casino games and Cup Pong. */
    fun adultOnly(gameId: String) = is18(gameId) || isCasino(gameId) || gameId == "internal.cuppong"
}
