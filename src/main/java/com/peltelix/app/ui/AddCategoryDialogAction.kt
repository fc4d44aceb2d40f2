/*
 * Adds a trimmed, non-blank, unique category name from a dialog field, then selects it and
 * refreshes the screen.
 */
package com.peltelix.app.ui

import android.widget.EditText

internal class AddCategoryDialogAction(
  private val input: EditText,
  private val activity: MenuAdminActivity,
)  : () -> Unit {

  override fun invoke() {
    val name = input.text.toString().trim()
    if (name.isBlank()) { activity.toast("Enter a name"); return }
    // The check is case-sensitive, so "Drinks" and "drinks" are both accepted.
    if (name in activity.customCategories) { activity.toast("Already exists"); return }
    activity.customCategories.add(name); activity.selectedCategory = name
    activity.rebuildCategories(); activity.loadItems(); activity.toast("Added $name")
  }
}
