/*
 * Covers the screen with black at very low window brightness while keeping the display on, so a
 * tap can bring it back. `onCreate` sets up the window, builds a faint button at the top-right
 * that finishes the activity, and schedules the same finish two hours later. `onDestroy` removes
 * that pending finish, and Back is ignored.
 */
package com.peltelix.app.ui

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat

import com.peltelix.app.R
import com.peltelix.app.util.KioskLockdown

/**
 * Pure-black take-over that puts the tablet in "screen off" mode WITHOUT
 * actually powering down.
 *
 * Hooks:
 *   - Window brightness → minimum
 *   - FLAG_KEEP_SCREEN_ON → keep display on so taps register
 *   - Immersive sticky → no system bars
 *   - Tapping the "Screen on" button → finish()
 */
class ScreenOffActivity : AppCompatActivity() {

    // Auto-restore after 2h.
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The runnable is kept in a field so that `onDestroy` can remove the same instance.
     */
    private val autoOn = Runnable { finish() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake despite the low brightness, so taps still register.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Drop the brightness to (nearly) zero.
        window.attributes = window.attributes.apply { screenBrightness = 0.01f }
        KioskLockdown.hideSystemBars(this)
        KioskLockdown.installStickyBarListener(this)

        val d = resources.displayMetrics.density
        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            // The clickable root absorbs taps on the black area, so only the button finishes the
            // activity.
            isClickable = true
        }
        // Visible "tap to wake" hint that doesn't compete for attention
        val hint = TextView(this).apply {
            text = L.t("☀ Screen on")
            textSize = 18f
            // All three colours are white at different alpha levels, which keeps the button dim on
            // black.
            setTextColor(Color.parseColor("#B0FFFFFF"))
            typeface = ResourcesCompat.getFont(context, R.font.rajdhani_bold)
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                cornerRadius = 40f * d
                setColor(Color.parseColor("#1AFFFFFF"))
                setStroke((1.5f * d).toInt(), Color.parseColor("#55FFFFFF"))
            }
            setPadding((26 * d).toInt(), (14 * d).toInt(), (26 * d).toInt(), (14 * d).toInt())
            minWidth = (180 * d).toInt()
            // The finish goes through `TapGuard` rather than a plain click listener.
            TapGuard.tap(this) { finish() }
        }
        root.addView(
            hint,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.END,
            ).apply {
                topMargin = (18 * d).toInt()
                // The end margin follows layout direction, so the button keeps its inset in
                // right-to-left layouts.
                setMarginEnd((24 * d).toInt())
            },
        )
        setContentView(root)
        // 2 × 60 × 60 × 1000 = 7,200,000 ms, which is two hours.
        handler.postDelayed(autoOn, 2L * 60 * 60 * 1000L)
    }

    override fun onDestroy() {
        // Removing the callback stops `finish()` from running on an activity that is already
        // destroyed.
        handler.removeCallbacks(autoOn)
        super.onDestroy()
    }

    @Deprecated("Back does nothing while the screen is off")
    override fun onBackPressed() {
        // Back is ignored while the screen is off
    }
}
