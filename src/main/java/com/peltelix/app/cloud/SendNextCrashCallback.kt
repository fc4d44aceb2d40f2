/*
 * When invoked, dequeues crash localId, clears pending state, then calls Cloud.sendNextCrash for
 * the same uid.
 */
package com.peltelix.app.cloud

import com.peltelix.app.util.CrashGuard

internal class SendNextCrashCallback(private val localId: Long, private val uid: String) : (Void?) -> Unit {
    override fun invoke(v: Void?) {
        CrashGuard.dequeue(Cloud.app, localId)
        CrashGuard.clearPending(Cloud.app)
        Cloud.sendNextCrash(uid)
    }
}
