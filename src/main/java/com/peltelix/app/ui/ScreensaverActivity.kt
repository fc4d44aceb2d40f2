/*
 * The screensaver: the owner's text, large and centred on the theme's background, over the whole
 * screen with the system bars hidden. A tap anywhere closes it. The companion keeps the owner's
 * two screensaver settings, the text and the idle timeout in minutes, in a private "screensaver"
 * preferences file; OwnerSettings reads and writes them through getText, getTimeoutMins and
 * saveSettings, and the home screen reads the timeout to know when to open this screen.
 */
package com.peltelix.app.ui

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import com.peltelix.app.R
import com.peltelix.app.util.KioskLockdown

class ScreensaverActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppTheme.apply(this)
        KioskLockdown.hideSystemBars(this)
        KioskLockdown.installStickyBarListener(this)

        val d = resources.displayMetrics.density
        val root = FrameLayout(this).apply {
            setBackgroundColor(AppTheme.color(this@ScreensaverActivity, R.attr.axBg))
            // The whole screen is the close button.
            TapGuard.tap(this) { finish() }
        }
        val text = TextView(this).apply {
            text = ScreensaverActivity.getText(this@ScreensaverActivity)
            textSize = 56f
            setTextColor(AppTheme.color(this@ScreensaverActivity, R.attr.axText))
            typeface = ResourcesCompat.getFont(this@ScreensaverActivity, R.font.orbitron_bold)
            gravity = Gravity.CENTER
            setPadding((48 * d).toInt(), (48 * d).toInt(), (48 * d).toInt(), (48 * d).toInt())
        }
        root.addView(
            text,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
            ),
        )
        setContentView(root)
    }

    companion object {
        private const val PREFS = "screensaver"
        private const val KEY_TEXT = "text"
        private const val KEY_TIMEOUT = "timeout_mins"

        private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        /** The owner's text; until one is saved it reads as "Tap to play". */
        fun getText(ctx: Context): String = prefs(ctx).getString(KEY_TEXT, "Tap to play") ?: "Tap to play"

        /** Idle minutes before the screensaver shows; 5 until the owner saves another value. */
        fun getTimeoutMins(ctx: Context): Int = prefs(ctx).getInt(KEY_TIMEOUT, 5)

        /** Writes both settings together. */
        fun saveSettings(ctx: Context, text: String, timeoutMins: Int) {
            prefs(ctx).edit().putString(KEY_TEXT, text).putInt(KEY_TIMEOUT, timeoutMins).apply()
        }
    }
}
