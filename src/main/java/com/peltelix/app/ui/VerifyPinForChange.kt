/*
 * First step of a PIN change: checks the input against the stored PIN and, only on a match,
 * prompts for a new one.
 */
package com.peltelix.app.ui

class VerifyPinForChange(private val activity: AdminActivity) : (String) -> Unit {
    override fun invoke(enteredPin: String) {
        if (enteredPin != activity.pinPrefs().getString("pin", null)) {
            activity.toast("Wrong PIN"); return
        }
        activity.askPin("Choose a new PIN (4 to 8 digits)") { newPin -> ChangePinHandler(activity).invoke(newPin) }
    }
}
