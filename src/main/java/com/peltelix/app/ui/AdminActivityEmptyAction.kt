/*
 * A singleton no-argument callback whose invoke has no effect.
 */
package com.peltelix.app.ui

internal object AdminActivityEmptyAction : () -> Unit {
    override fun invoke() {
    }
}
