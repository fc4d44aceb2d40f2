/*
 * Sleeps until one hour before expiry, for at least one minute, then, if still pairing, drops the
 * stored pair code and requests another.
 */
package com.peltelix.app.cloud

import kotlinx.coroutines.delay

internal suspend fun scheduleRenew(expires: Long, uid: String) {
    delay((expires - System.currentTimeMillis() - 3_600_000L).coerceAtLeast(60_000L))
    if (Cloud.state.value == Cloud.State.PAIRING) {
        Cloud.prefs().edit().remove("pair_code").apply()
        Cloud.ensurePairCode(uid)
    }
}
