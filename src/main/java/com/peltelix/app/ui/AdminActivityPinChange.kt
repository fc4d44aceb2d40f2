/*
 * Overwrites the stored "pin" with the new value and shows a toast. Unlike enabling the PIN, it
 * does not redraw the current tab.
 */
package com.peltelix.app.ui

// Saves the new pin once it has been chosen.
internal class AdminActivityPinChange(private val activity: AdminActivity) : (String) -> Unit {
    override fun invoke(np: String) {
        activity.pinPrefs().edit().putString("pin", np).apply()
        activity.toast("PIN changed")
    }
}
