/*
 * Refreshes the ID token, ignoring failures, then starts Cloud.listenLink(uid) on the main thread.
 */
package com.peltelix.app.cloud

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

internal suspend fun onSignedIn(uid: String) {
    runCatching { Cloud.auth.currentUser?.getIdToken(true)?.await() }
    withContext(Dispatchers.Main) { Cloud.listenLink(uid) }
}
