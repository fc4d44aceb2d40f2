/*
 * Builds a fresh MenuRepository on each call and returns all its menu items.
 */
package com.peltelix.app.ui

import com.peltelix.app.db.MenuItemEntity
import com.peltelix.app.menu.MenuRepository

internal suspend fun MainActivity.loadMenuItems(): List<MenuItemEntity> =
    MenuRepository(this).getAllItems()
