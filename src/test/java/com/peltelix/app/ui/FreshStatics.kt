/*
 * Robolectric makes a new Application (and database) per test while some objects outlive it:
 * TimerController's tick and repository, and androidx's shared factory that hands view models
 * their Application (a later test's view model would otherwise start games on the old app).
 * Tests that run a game session call reset() before TestKiosk.fresh().
 */
package com.peltelix.app.ui

import androidx.lifecycle.ViewModelProvider

object FreshStatics {
    fun reset() {
        for (f in listOf("ticker", "repo")) TimerController::class.java.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }
}
