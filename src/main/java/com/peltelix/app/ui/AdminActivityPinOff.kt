/*
 * Disables the PIN by comparing the entered value with the stored "pin" entry. Only on a match
 * does it remove the entry, show a toast and redraw the active tab.
 */
package com.peltelix.app.ui

// Checks the entered pin, then turns the pin off.
internal class AdminActivityPinOff(private val activity: AdminActivity) : (String) -> Unit {
    override fun invoke(enteredPin: String) {
        // When no PIN is stored, getString returns null, which never equals the entered string, so
        // the result is "Wrong PIN".
        if (enteredPin != activity.pinPrefs().getString("pin", null)) {
            activity.toast("Wrong PIN")
            return
        }
        activity.pinPrefs().edit().remove("pin").apply()
        activity.toast("PIN is off")
        activity.showTab(activity.activeTab)
    }
}
