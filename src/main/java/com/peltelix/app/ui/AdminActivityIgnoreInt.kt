/*
 * A singleton (Int) -> Unit callback that ignores its argument and does nothing.
 */
package com.peltelix.app.ui

internal object AdminActivityIgnoreInt : (Int) -> Unit {
    override fun invoke(value: Int) {
    }
}
