/*
 * Collects cloud ads, handing each emitted list to an AdsCollector.
 */
package com.peltelix.app.ui

import com.peltelix.app.cloud.Cloud

internal suspend fun MainActivity.collectAds() {
    Cloud.ads.collect(AdsCollector(this))
}
