/*
 * Decrements one order-review line by one unit, then redraws the review dialog's lines and totals.
 */
package com.peltelix.app.ui

import android.app.Dialog
import android.widget.LinearLayout
import android.widget.TextView
import com.peltelix.app.db.MenuItemEntity

internal class RemoveLineAction(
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
        // The review lines are rebuilt only after the cart change, so the refreshed list, total
        // and bonus reflect the new quantity.
        activity.changeLine(item, key, -1, dp)
        activity.showOrderReviewRefreshLines(linesContainer, totalText, bonusText, dialog, dp)
    }
}
