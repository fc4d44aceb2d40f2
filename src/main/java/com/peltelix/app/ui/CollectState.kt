/*
 * Collects cloud state changes, handing each one to a StateCollector.
 */
package com.peltelix.app.ui

import com.peltelix.app.cloud.Cloud

internal suspend fun MainActivity.collectState() {
    Cloud.state.collect(StateCollector(this))
}
