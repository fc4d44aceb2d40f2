/*
 * Reads the balance in seconds from creditRepo and shows it formatted by fmtTime.
 */
package com.peltelix.app.ui

import android.widget.TextView

suspend fun loadBalanceText(balText: TextView, activity: AdminActivity) {
    balText.text = activity.fmtTime(activity.creditRepo.getBalanceSeconds())
}
