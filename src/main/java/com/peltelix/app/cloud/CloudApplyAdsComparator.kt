/*
 * Orders ads ascending by their sort field using compareValues.
 */
package com.peltelix.app.cloud

internal class CloudApplyAdsComparator : Comparator<Cloud.Ad> {
    override fun compare(a: Cloud.Ad, b: Cloud.Ad) = compareValues(a.sort, b.sort)
}
