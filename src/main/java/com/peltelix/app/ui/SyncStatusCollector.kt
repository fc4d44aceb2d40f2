/*
 * Turns each sync status emitted by OwnerSettings into syncChip's label, text color and rounded
 * background, so the chip follows the latest state as it arrives.
 */
package com.peltelix.app.ui

import android.graphics.Color
import android.widget.TextView

import com.peltelix.app.sync.OwnerSettings

import kotlinx.coroutines.flow.FlowCollector

class SyncStatusCollector(
    private val syncChip: TextView,
    private val activity: AdminActivity
) : FlowCollector<OwnerSettings.Status> {
    override suspend fun emit(value: OwnerSettings.Status) {
        // Any status other than these three leaves the chip exactly as the previous emission set
        // it.
        when (value) {
            OwnerSettings.Status.SYNCED -> {
                syncChip.text = "Synced"
                syncChip.setTextColor(Color.parseColor("#1E7A4C"))
                // A new background is built on every emission, with the same 20f second argument
                // in every state.
                syncChip.background = activity.roundedBg(Color.parseColor("#E3F5EA"), 20f)
            }
            OwnerSettings.Status.OFFLINE -> {
                syncChip.text = "Offline, saved on table"
                syncChip.setTextColor(Color.parseColor("#8A5A00"))
                syncChip.background = activity.roundedBg(Color.parseColor("#FFF1D6"), 20f)
            }
            OwnerSettings.Status.SYNCING -> {
                syncChip.text = "Syncing…"
                // SYNCING takes the activity's shared C_MUTED color instead of a parsed one.
                syncChip.setTextColor(activity.C_MUTED)
                syncChip.background = activity.roundedBg(Color.parseColor("#ECEEF2"), 20f)
            }
            else -> Unit
        }
    }
}
