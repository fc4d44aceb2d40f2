/*
 * Sleeps until the deadline, for at least one second, then sets EXPIRED only if the stored
 * active_until has passed.
 */
package com.peltelix.app.cloud

import kotlinx.coroutines.delay

internal suspend fun scheduleExpiry(until: Long) {
    delay((until - System.currentTimeMillis()).coerceAtLeast(1_000L))
    if (Cloud.prefs().getLong("active_until", 0L) <= System.currentTimeMillis()) Cloud.state.value = Cloud.State.EXPIRED
}
