/*
 * After a ten-second wait, either drops the anonymous account of an unpaired screen refused three
 * or more times, or refreshes the token and reattaches the link listener.
 */
package com.peltelix.app.cloud

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

internal suspend fun checkLink(uid: String) {
    delay(10_000)
    // Repeatedly refused on a screen that was never paired: start over with a fresh anonymous account.
    if (Cloud.linkDenied >= 3 && Cloud.companyId == null &&
        Cloud.prefs().getString("company_id", null) == null
    ) {
        Log.w("Cloud", "link refused ${Cloud.linkDenied} times on an unpaired screen: new anonymous sign-in")
        Cloud.linkDenied = 0
        withContext(Dispatchers.Main) {
            Cloud.linkListener?.remove(); Cloud.linkListener = null
            Cloud.pairJob?.cancel()
            Cloud.signedInUid = null
            Cloud.prefs().edit().remove("pair_code").apply()
            Cloud.auth.signOut()
            Cloud.signIn()
        }
        return
    }
    // Forces a token refresh, and runCatching swallows any failure so the listener check below
    // still runs.
    runCatching { Cloud.auth.currentUser?.getIdToken(true)?.await() }
    // Reattaches only if the same user is still signed in after the wait and refresh.
    if (Cloud.auth.currentUser?.uid == uid) withContext(Dispatchers.Main) { Cloud.listenLink(uid) }
}
