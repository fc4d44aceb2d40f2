/*
 * Acts as a no-argument callback that renames a category: it swaps the name in the activity's
 * custom list, then in a coroutine moves stored items to the new name and refreshes the screen.
 */
package com.peltelix.app.ui

import android.widget.EditText
import kotlinx.coroutines.launch

internal class RenameCategoryClickListener(
    private val input: EditText,
    private val activity: MenuAdminActivity,
    private val old: String,
) : () -> Unit {

    override fun invoke() {
        renameCategory()
    }

    fun renameCategory() {
        val name = input.text.toString().trim()
        // Blank input only shows a toast, and nothing is renamed.
        if (name.isBlank()) { activity.toast("Enter a name"); return }
        val idx = activity.customCategories.indexOf(old)
        // If the old name is not in the custom list, this step is skipped, but its items are still
        // moved below.
        if (idx >= 0) activity.customCategories[idx] = name
        // Move every item of the old category over to the new name
        activity.scope.launch {
            activity.repo.getAllItems()
                .filter { it.category == old }
                .forEach { activity.repo.upsertItem(it.copy(category = name)) }
            // Points the selection at the new name before the rebuild and reload.
            if (activity.selectedCategory == old) activity.selectedCategory = name
            activity.rebuildCategories(); activity.loadItems()
            activity.toast("Renamed to $name")
        }
    }
}
