/*
 * Stateless callback, shared as a single object, that empties the cart.
 */
package com.peltelix.app.ui

object ClearCartAction : () -> Unit {
    override fun invoke() = HomeCart.clear()
}
