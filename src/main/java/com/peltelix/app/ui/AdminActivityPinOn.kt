/*
 * Writes the given string under "pin", replacing any earlier value, then shows a toast and redraws
 * the active tab so the tab reflects the enabled PIN.
 */
package com.peltelix.app.ui

// Saves a brand new pin and refreshes the tab.
internal class AdminActivityPinOn(private val activity: AdminActivity) : (String) -> Unit {
    override fun invoke(newPin: String) {
        activity.pinPrefs().edit().putString("pin", newPin).apply()
        activity.toast("PIN is on")
        activity.showTab(activity.activeTab)
    }
}
