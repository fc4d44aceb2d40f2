/*
 * Increments one order-review line by one unit and redraws the dialog.
 */
package com.peltelix.app.ui

import android.app.Dialog
import android.widget.LinearLayout
import android.widget.TextView
import com.peltelix.app.db.MenuItemEntity

internal class AddLineAction(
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
        // The same key is reused, so the added unit joins this exact modifier combination, not a
        // new line.
        activity.changeLine(item, key, 1, dp)
        activity.showOrderReviewRefreshLines(linesContainer, totalText, bonusText, dialog, dp)
    }
}
