/*
 * Calls Cloud.beat immediately and then every five minutes while the scope stays active.
 */
package com.peltelix.app.cloud

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.heartbeatLoop() { while (isActive) { Cloud.beat(); delay(5 * 60_000L) } }
