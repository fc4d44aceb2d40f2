/*
 * Sends every OwnerSettings.status emission to a SyncStatusCollector bound to syncChip, suspending
 * while it collects.
 */
package com.peltelix.app.ui

import android.widget.TextView

import com.peltelix.app.sync.OwnerSettings

suspend fun observeSyncStatus(syncChip: TextView, activity: AdminActivity) {
    OwnerSettings.status.collect(SyncStatusCollector(syncChip, activity))
}
