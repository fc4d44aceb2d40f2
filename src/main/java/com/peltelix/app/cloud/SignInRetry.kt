/*
 * Waits fifteen seconds, then calls Cloud.signIn again only if still signed out.
 */
package com.peltelix.app.cloud

import kotlinx.coroutines.delay

internal suspend fun signInRetry() { delay(15_000); if (Cloud.auth.currentUser == null) Cloud.signIn() }
