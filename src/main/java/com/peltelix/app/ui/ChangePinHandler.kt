/*
 * Overwrites the stored "pin" value with np and confirms, with no tab redraw afterwards.
 */
package com.peltelix.app.ui

class ChangePinHandler(private val activity: AdminActivity) : (String) -> Unit {
    override fun invoke(np: String) {
        activity.pinPrefs().edit().putString("pin", np).apply()
        activity.toast("PIN changed")
    }
}
