/*
 * Stateless callback that adds one unit of a key to the cart.
 */
package com.peltelix.app.ui

object AddCartKeyAction : (String) -> Unit {
    override fun invoke(key: String) = HomeCart.changeKey(key, 1)
}
