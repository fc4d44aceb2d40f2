/*
 * Moves a cart line's quantity from its current key to a new key once the line's modifiers are
 * edited, then redraws the cart bar and the open order review.
 */
package com.peltelix.app.ui

import android.app.Dialog
import android.widget.LinearLayout
import android.widget.TextView

internal class MergeCartLine(
    private val activity: MenuActivity,
    private val key: String,
    private val dp: Float,
    private val linesContainer: LinearLayout,
    private val totalText: TextView,
    private val bonusText: TextView,
    private val dialog: Dialog
) : (String) -> Unit {
    override fun invoke(newKey: String) {
        // Quantities are summed, not replaced: moving 2 onto an existing 1 leaves 3. If newKey
        // equals key, the quantity is removed and put back unchanged; a missing key moves nothing.
        val moving = activity.cart.remove(key) ?: 0
        if (moving > 0) activity.cart[newKey] = (activity.cart[newKey] ?: 0) + moving
        activity.updateCartBar(dp)
        activity.showOrderReviewRefreshLines(linesContainer, totalText, bonusText, dialog, dp)
    }
}
