/*
 * Suspends four seconds, then slides the banner 200 dp up over 300 ms and removes it from panel at
 * the end, ignoring any removal failure.
 */
package com.peltelix.app.ui

import android.widget.TextView
import kotlinx.coroutines.delay

/** Keeps the achievement banner up for four seconds, then slides it away and removes it from the panel. */
internal suspend fun MenuActivity.runAchievementBanner(banner: TextView, dp: Float) {
    delay(4_000)
    banner.animate()
        .translationY(-200 * dp)
        .setDuration(300)
        .withEndAction { runCatching { panel.removeView(banner) } }
        .start()
}
