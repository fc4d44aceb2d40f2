/*
 * Maps each cloud state onto the activity, so that only ACTIVE shows the root view and re-enters
 * lock task.
 */
package com.peltelix.app.ui

import android.view.View
import com.peltelix.app.cloud.Cloud
import kotlinx.coroutines.flow.FlowCollector

class StateCollector(private val activity: MainActivity) : FlowCollector<Cloud.State> {

    // Hides the UI and releases the lock while the cloud state is not active.
    override suspend fun emit(state: Cloud.State) {
        val active = state == Cloud.State.ACTIVE
        // INVISIBLE rather than GONE keeps the layout's space reserved while hidden.
        activity.binding.root.visibility = if (active) View.VISIBLE else View.INVISIBLE
        if (active) activity.reenterLockTaskIfNeeded() else activity.openLock()
    }
}
