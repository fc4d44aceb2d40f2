/*
 * A stateless singleton callback that takes no arguments and does nothing when invoked.
 */
package com.peltelix.app.ui

internal object AdminActivityAskPinEmpty : () -> Unit {
    override fun invoke() {
    }
}
