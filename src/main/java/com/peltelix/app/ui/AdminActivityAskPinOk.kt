/*
 * Confirm action for a PIN prompt: it reads the typed text and, only when the text is long enough,
 * closes the dialog and hands the text to onOk.
 */
package com.peltelix.app.ui

import android.app.Dialog
import android.widget.EditText

internal class AdminActivityAskPinOk(
    private val input: EditText,
    private val activity: AdminActivity,
    private val dialog: Dialog,
    private val onOk: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        val value = input.text.toString()
        // Three characters or fewer show a toast and return with the dialog still open, so onOk
        // never receives them.
        if (value.length < 4) {
            activity.toast("Use at least 4 digits")
            return
        }
        dialog.dismiss()
        onOk(value)
    }
}
