/*
 * Deletes one item, pushes the menu items to sync, then reloads the list.
 */
package com.peltelix.app.ui

import com.peltelix.app.db.MenuItemEntity
import com.peltelix.app.sync.FirebaseSync

internal suspend fun MenuAdminActivity.deleteItem(item: MenuItemEntity) {
  repo.deleteItem(item)
  FirebaseSync.pushMenuItems(this)
  toast("Deleted"); loadItems()
}
