/*
 * Overwrites the stored "pin" with the new value and shows a toast. Unlike enabling the PIN, it
 * does not redraw the current tab.
 */
package com.peltelix.app.ui

// Saves the new pin once it has been chosen.
internal class AdminActivityPinChange(private val activity: AdminActivity) : (String) -> Unit {
    override fun invoke(newPin: String) {
        activity.pinPrefs().edit().putString("pin", newPin).apply()
        activity.toast("PIN changed")
    }
}
