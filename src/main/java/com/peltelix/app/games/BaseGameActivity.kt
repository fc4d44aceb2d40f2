/*
 * Applies the kiosk rules to every game screen. onCreate keeps the screen on and installs the
 * KioskLockdown bar handling, and onResume hides the bars again whenever the activity returns.
 */
package com.peltelix.app.games

import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.peltelix.app.util.KioskLockdown

/**
 * Base class for every kiosk-hosted game. Applies the kiosk lockdown
 * rules (screen kept on, system bars hidden, leaving the game disabled).
 * Subclasses just call super.onCreate(savedInstanceState)
 * then setContentView with their game's View or layout.
 */
abstract class BaseGameActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        KioskLockdown.hideSystemBars(this)
        KioskLockdown.installStickyBarListener(this)
    }

    override fun onResume() {
        super.onResume()
        KioskLockdown.hideSystemBars(this)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true marks the key as handled, so the superclass never sees keys that
        // blockExitKeys selects.
        if (KioskLockdown.blockExitKeys(keyCode)) return true
        return super.onKeyDown(keyCode, event)
    }

    @Deprecated("Kiosk: exit disabled", ReplaceWith(""))
    override fun onBackPressed() {
        // No-op
    }
}
