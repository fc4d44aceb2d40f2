/*
 * Dismisses the dialog first, then asks the activity to leave kiosk mode completely.
 */
package com.peltelix.app.ui

import android.app.Dialog

class ExitKioskAction(
    private val dialog: Dialog,
    private val activity: AdminActivity
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
        activity.exitKioskCompletely()
    }
}
