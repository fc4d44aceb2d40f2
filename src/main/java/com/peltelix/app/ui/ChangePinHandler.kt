/*
 * Overwrites the stored "pin" value with newPin and confirms, with no tab redraw afterwards.
 */
package com.peltelix.app.ui

class ChangePinHandler(private val activity: AdminActivity) : (String) -> Unit {
    override fun invoke(newPin: String) {
        activity.pinPrefs().edit().putString("pin", newPin).apply()
        activity.toast("PIN changed")
    }
}
