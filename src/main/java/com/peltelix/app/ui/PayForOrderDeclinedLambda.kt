/*
 * Declined-payment callback that, unless the screen was cancelled, shows the decline message in
 * the cSold colour and re-enables the pay button.
 */
package com.peltelix.app.ui

import android.widget.Button
import android.widget.TextView

internal class PayForOrderDeclinedLambda(
    private val isCancelled: () -> Boolean,
    private val statusText: TextView,
    private val activity: MenuActivity,
    private val payBtn: Button,
) : () -> Unit {
    override fun invoke() {
        // Checked first so a late callback leaves a cancelled screen untouched.
        if (!isCancelled()) {
            statusText.setTextColor(activity.cSold)
            statusText.text = L.t("\u2717 Payment declined. Please try again.")
            payBtn.isEnabled = true
        }
    }
}
