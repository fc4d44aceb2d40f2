/*
 * First step of changing the PIN. A matching current PIN opens a second prompt whose OK saves the
 * new value through AdminActivityPinChange. A mismatch, or no stored PIN, stops with a toast.
 */
package com.peltelix.app.ui

// Checks the current pin before asking for a new one.
internal class AdminActivityPinCheckForChange(private val activity: AdminActivity) : (String) -> Unit {
    override fun invoke(enteredPin: String) {
        if (enteredPin != activity.pinPrefs().getString("pin", null)) {
            activity.toast("Wrong PIN")
            return
        }
        activity.askPin("Choose a new PIN (4 to 8 digits)", onOk = AdminActivityPinChange(activity))
    }
}
