/*
 * Removes a category together with all its items, then refreshes the screen.
 */
package com.peltelix.app.ui

internal suspend fun MenuAdminActivity.deleteCategory(cat: String) {
  val items = repo.getAllItems().filter { it.category == cat }
  items.forEach { repo.deleteItem(it) }
  customCategories.remove(cat)
  // If the deleted category was selected, selection falls back to the first remaining category, or
  // to empty when none remain.
  if (selectedCategory == cat) selectedCategory = customCategories.firstOrNull() ?: ""
  rebuildCategories()
  loadItems()
  toast("Deleted $cat")
}
