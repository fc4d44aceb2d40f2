/*
 * Wires taps on views so that a second tap arriving right after the first is dropped. Each call
 * sets the view's click listener with its own time of the last accepted tap, so two different views
 * never block each other.
 */
package com.peltelix.app.ui

import android.os.SystemClock
import android.view.View

object TapGuard {

    /** Taps closer together than this count as one. */
    private const val GAP_MS = 600L

    fun tap(view: View, action: () -> Unit) {
        var last = 0L
        view.setOnClickListener {
            val now = SystemClock.elapsedRealtime()
            // The first tap always passes, because last starts at 0.
            if (last != 0L && now - last < GAP_MS) return@setOnClickListener
            last = now
            action()
        }
    }
}
