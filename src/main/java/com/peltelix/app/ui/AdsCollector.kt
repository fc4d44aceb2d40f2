/*
 * Passes every ad list the cloud emits straight to the activity's ad strip for display.
 */
package com.peltelix.app.ui

import com.peltelix.app.cloud.Cloud
import kotlinx.coroutines.flow.FlowCollector

class AdsCollector(private val activity: MainActivity) : FlowCollector<List<Cloud.Ad>> {

    override suspend fun emit(value: List<Cloud.Ad>) {
        activity.adStrip.show(value)
    }
}
