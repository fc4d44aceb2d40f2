/*
 * Routes each launch of this activity and then finishes it without animation, so it never stays on
 * screen. The staff-exit check comes first and returns early. The pinned-game check only decides
 * whether `MainActivity` is started.
 */
package com.peltelix.app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.peltelix.app.lock.SoftLock

/**
 * HOME intake activity. It decides what the customer sees:
 *  - staff exited → start the other home launcher from [SoftLock.otherHome];
 *  - a game session is active and the app is pinned → do nothing, so the
 *    game stays in front;
 *  - otherwise → bring up [MainActivity] with "from_home" set.
 * The gate always finishes at once without a transition.
 */
class HomeGate : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (SoftLock.staffExited(this)) {
            // Open the other home launcher, if there is one.
            SoftLock.otherHome(this)?.let { runCatching { startActivity(it) } }
            finish()
            overridePendingTransition(0, 0)
            return
        }
        // `and` does not short-circuit, so `isPinned` always runs; a null view model counts as no
        // active session.
        val playingPinned =
            (MainViewModel.instance?.gameSessionActive == true) and SoftLock.isPinned(this)
        if (!playingPinned) {
            runCatching {
                // With `CLEAR_TOP` plus `SINGLE_TOP`, an existing `MainActivity` is brought
                // forward and given this intent instead of a new instance being stacked.
                startActivity(
                    Intent(this, MainActivity::class.java)
                        .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP
                        )
                        .putExtra("from_home", true)
                )
            }
        }
        finish()
        // Calling this right after `finish()` suppresses the closing animation.
        overridePendingTransition(0, 0)
    }
}
