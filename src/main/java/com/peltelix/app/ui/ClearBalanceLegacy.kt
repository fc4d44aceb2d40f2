/*
 * Does the same as clearBalance: zero the stored balance, toast, then refresh balText.
 */
package com.peltelix.app.ui

import android.widget.TextView

suspend fun clearBalanceLegacy(activity: AdminActivity, balText: TextView) {
    activity.creditRepo.setBalanceSeconds(0L)
    activity.toast("Balance cleared")
    activity.refreshBalance(balText)
}
