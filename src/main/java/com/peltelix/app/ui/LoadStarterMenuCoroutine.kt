/*
 * Replaces every menu item with the starter menu and turns on the on-device menu. It then pushes
 * the items to sync and recreates the activity.
 */
package com.peltelix.app.ui

import com.peltelix.app.menu.StarterMenus
import com.peltelix.app.sync.FirebaseSync
import com.peltelix.app.sync.OwnerSettings

internal suspend fun MenuAdminActivity.loadStarterMenu() {
  repo.replaceAllItems(StarterMenus.shishabella())
  repo.showMenuOnDevice = true
  // Placeholder name only — preserve anything the owner already set.
  val currentName = FirebaseSync.getRestaurantNameLocal(this)
  // Only the default name or a blank name gets overwritten.
  if (currentName == "Restaurant 1" || currentName.isBlank()) OwnerSettings.save(this, mapOf(OwnerSettings.K_REST_NAME to "Example Lounge"))
  FirebaseSync.pushMenuItems(this)
  // Recreating the activity rebuilds the whole screen, not just the item list.
  toast("✓ Example Lounge menu loaded"); recreate()
}
