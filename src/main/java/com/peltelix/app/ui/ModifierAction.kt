/*
 * Opens the modifier sheet for one item, with AddCartKeyAction as its add-key callback, which
 * raises a key's cart count by one.
 */
package com.peltelix.app.ui

import com.peltelix.app.db.MenuItemEntity

class ModifierAction(
    private val activity: MainActivity,
    private val item: MenuItemEntity,
) : () -> Unit {
    override fun invoke() = ModifierSheet.show(
        activity,
        item,
        addKeyToCart = AddCartKeyAction,
    )
}
