/*
 * Stores newPin under the "pin" key, confirms with a toast, then redraws the currently active tab.
 */
package com.peltelix.app.ui

class EnablePinHandler(private val activity: AdminActivity) : (String) -> Unit {
    override fun invoke(newPin: String) {
        activity.pinPrefs().edit().putString("pin", newPin).apply()
        activity.toast("PIN is on")
        activity.showTab(activity.activeTab)
    }
}
