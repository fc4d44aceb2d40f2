/*
 * Opens the modifier sheet for an existing cart line, so that a changed selection is merged into
 * the cart under its new key.
 */
package com.peltelix.app.ui

import android.app.Dialog
import android.widget.LinearLayout
import android.widget.TextView
import com.peltelix.app.db.MenuItemEntity

internal class OpenModifierSheetAction(
    private val activity: MenuActivity,
    private val item: MenuItemEntity,
    private val key: String,
    private val dp: Float,
    private val linesContainer: LinearLayout,
    private val totalText: TextView,
    private val bonusText: TextView,
    private val dialog: Dialog
) : () -> Unit {
    override fun invoke() {
        // The tokens come from this line's key, and MergeCartLine is the callback; it moves this
        // line's quantity to whatever key it receives, then refreshes the review lines, total and
        // bonus text.
        ModifierSheet.show(
            activity,
            item,
            Modifiers.tokensOf(key),
            L.t("UPDATE"),
            MergeCartLine(activity, key, dp, linesContainer, totalText, bonusText, dialog)
        )
    }
}
