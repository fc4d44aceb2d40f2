/*
 * Cancel action for a PIN prompt: it dismisses the dialog first and then runs the caller's
 * onCancel callback.
 */
package com.peltelix.app.ui

import android.app.Dialog

internal class AdminActivityAskPinCancel(
    private val dialog: Dialog,
    private val onCancel: () -> Unit
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
        onCancel()
    }
}
