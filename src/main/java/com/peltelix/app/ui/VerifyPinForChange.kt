/*
 * First step of a PIN change: checks the input against the stored PIN and, only on a match,
 * prompts for a new one.
 */
package com.peltelix.app.ui

class VerifyPinForChange(private val activity: AdminActivity) : (String) -> Unit {
    override fun invoke(cur: String) {
        if (cur != activity.pinPrefs().getString("pin", null)) {
            activity.toast("Wrong PIN"); return
        }
        activity.askPin("Choose a new PIN (4 to 8 digits)") { np -> ChangePinHandler(activity).invoke(np) }
    }
}
