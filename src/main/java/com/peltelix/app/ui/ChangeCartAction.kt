/*
 * Callback that adjusts one menu item's cart quantity by the given delta.
 */
package com.peltelix.app.ui

import com.peltelix.app.db.MenuItemEntity

class ChangeCartAction(
    private val item: MenuItemEntity,
    private val delta: Int,
) : () -> Unit {
    override fun invoke() = HomeCart.change(item.id, delta)
}
