/*
 * Lets a dialog's dismissal be passed around as a () -> Unit callback.
 */
package com.peltelix.app.ui

import android.app.Dialog

class DismissDialogAction(private val dialog: Dialog) : () -> Unit {
    override fun invoke() { dialog.dismiss() }
}
