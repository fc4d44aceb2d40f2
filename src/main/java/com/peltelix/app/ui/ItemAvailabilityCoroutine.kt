/*
 * Sets one item's availability flag in the repository by its id.
 */
package com.peltelix.app.ui

import com.peltelix.app.db.MenuItemEntity

internal suspend fun MenuAdminActivity.setItemAvailability(item: MenuItemEntity, on: Boolean) {
  repo.setAvailability(item.id, on)
}
