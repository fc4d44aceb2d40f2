/*
 * Keeps an activity full screen. hideSystemBars applies the immersive flags once,
 * installStickyBarListener reapplies them whenever the bars reappear, and blockExitKeys tells
 * onKeyDown which keys to consume. Both flag functions act on the same decor view.
 */
package com.peltelix.app.util

import android.app.Activity
import android.view.KeyEvent
import android.view.View

/** Full-immersive flags plus a listener that re-hides the bars if they reappear. */
internal object KioskLockdown {

    // Hidden status and navigation bars with sticky immersive mode: bars come back by swipe,
    // then the listener below hides them again.
    @Suppress("DEPRECATION")
    private val IMMERSIVE_FLAGS =
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

    @Suppress("DEPRECATION")
    fun hideSystemBars(activity: Activity) {
        activity.window.decorView.systemUiVisibility = IMMERSIVE_FLAGS
    }

    @Suppress("DEPRECATION")
    fun installStickyBarListener(activity: Activity) {
        // Only the FULLSCREEN bit is tested: once it clears, as after a swipe reveals the bars,
        // the whole flag set is written back.
        activity.window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) hideSystemBars(activity)
        }
    }

    /** HOME / MENU / APP_SWITCH are swallowed. Caller: `override onKeyDown = KioskLockdown.blockExitKeys(it)`. */
    fun blockExitKeys(keyCode: Int): Boolean =
        keyCode == KeyEvent.KEYCODE_HOME ||
            keyCode == KeyEvent.KEYCODE_MENU ||
            keyCode == KeyEvent.KEYCODE_APP_SWITCH
}
