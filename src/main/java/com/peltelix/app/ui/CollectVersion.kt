/*
 * Collects cloud version numbers, handing each one to a VersionCollector.
 */
package com.peltelix.app.ui

import com.peltelix.app.cloud.Cloud

internal suspend fun MainActivity.collectVersion() {
    Cloud.version.collect(VersionCollector(this))
}
