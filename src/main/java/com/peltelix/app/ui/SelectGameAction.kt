/*
 * Click callback that asks the activity's view model to select this game's package.
 */
package com.peltelix.app.ui

import com.peltelix.app.games.GameInfo

class SelectGameAction(
    private val activity: MainActivity,
    private val game: GameInfo,
) : () -> Unit {
    override fun invoke() = activity.vm.selectGame(game.packageName)
}
