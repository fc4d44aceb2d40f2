/*
 * Separate launches matter because each collect suspends, so sequential calls would hold back the
 * later collectors.
 */
package com.peltelix.app.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Starts one child coroutine per cloud flow in the given scope.
internal fun MainActivity.launchCollectors(scope: CoroutineScope) {
    scope.launch { collectAds() }
    scope.launch { collectState() }
    scope.launch { collectVersion() }
}
