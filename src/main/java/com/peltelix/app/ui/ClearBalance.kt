/*
 * Zeroes the stored credit balance, confirms with a toast, then refreshes balText to show it.
 */
package com.peltelix.app.ui

import android.widget.TextView

suspend fun clearBalance(activity: AdminActivity, balText: TextView) {
    activity.creditRepo.setBalanceSeconds(0L)
    activity.toast("Balance cleared")
    activity.refreshBalance(balText)
}
