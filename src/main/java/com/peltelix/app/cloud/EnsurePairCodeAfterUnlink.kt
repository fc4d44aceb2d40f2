/*
 * Delegates to Cloud.ensurePairCode with the given, possibly null, uid.
 */
package com.peltelix.app.cloud

internal suspend fun ensurePairCodeAfterUnlink(uid: String?) {
    Cloud.ensurePairCode(uid)
}
