/*
 * Builds a menu item from the add/edit dialog fields and upserts it, then pushes the items to sync
 * and reloads the list.
 */
package com.peltelix.app.ui

import android.widget.EditText
import android.widget.Switch
import com.peltelix.app.db.MenuItemEntity
import com.peltelix.app.sync.FirebaseSync
import kotlin.jvm.internal.Ref

/** Create or update a menu item from the add/edit dialog. */
internal suspend fun MenuAdminActivity.saveItem(
  existing: MenuItemEntity?,
  chosenCat: Ref.ObjectRef<String>,
  name: String,
  descIn: EditText,
  cents: Int,
  imageIn: EditText,
  superSw: Switch,
  modsIn: EditText
) {
  // With no existing item, id is 0, availability is true and sort order is 0; an edit keeps its
  // own values. Modifiers entered one per line are joined by semicolons, so "Ice\nLemon" is stored
  // as "Ice;Lemon".
  val item = MenuItemEntity(
    id = existing?.id ?: 0,
    category = chosenCat.element, name = name,
    description = descIn.text.toString().trim(), priceCents = cents,
    isAvailable = existing?.isAvailable ?: true,
    sortOrder = existing?.sortOrder ?: 0,
    imageUrl = imageIn.text.toString().trim(),
    isSupercharged = superSw.isChecked,
    modifiers = modsIn.text.toString().trim().replace("\n", ";")
  )
  repo.upsertItem(item)
  FirebaseSync.pushMenuItems(this)
  toast("✓ Saved"); loadItems()
}
