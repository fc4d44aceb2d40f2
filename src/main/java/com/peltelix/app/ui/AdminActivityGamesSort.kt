/*
 * A comparator that orders InternalGame items in ascending order of label, using compareValues.
 */
package com.peltelix.app.ui

import com.peltelix.app.games.InternalGame

class AdminActivityGamesSort : Comparator<InternalGame> {
    override fun compare(a: InternalGame, b: InternalGame): Int {
        return compareValues(a.label, b.label)
    }
}
