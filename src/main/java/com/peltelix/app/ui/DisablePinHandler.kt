/*
 * Checks the entered PIN against the stored one, then removes it and redraws the active tab. A
 * wrong entry only shows a toast and leaves the PIN in place.
 */
package com.peltelix.app.ui

class DisablePinHandler(private val activity: AdminActivity) : (String) -> Unit {
    override fun invoke(enteredPin: String) {
        if (enteredPin != activity.pinPrefs().getString("pin", null)) {
            activity.toast("Wrong PIN"); return
        }
        activity.pinPrefs().edit().remove("pin").apply()
        activity.toast("PIN is off")
        activity.showTab(activity.activeTab)
    }
}
