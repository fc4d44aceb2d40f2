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
    val n = input.text.toString().trim()
    if (n.isBlank()) { activity.toast("Enter a name"); return }
    // The check is case-sensitive, so "Drinks" and "drinks" are both accepted.
    if (n in activity.customCategories) { activity.toast("Already exists"); return }
    activity.customCategories.add(n); activity.selectedCategory = n
    activity.rebuildCategories(); activity.loadItems(); activity.toast("Added $n")
  }
}
