/*
 * Ignores the emitted version number and just calls the activity's onCloudChange.
 */
package com.peltelix.app.ui

import kotlinx.coroutines.flow.FlowCollector

class VersionCollector(private val activity: MainActivity) : FlowCollector<Int> {

    override suspend fun emit(value: Int) = activity.onCloudChange()
}
