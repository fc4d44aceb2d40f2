/*
 * Names the owner's colour themes and applies the chosen one. The choice lives in the
 * owner_settings preferences as app_theme (written by OwnerSettings), each name maps to one
 * ThemeOverlay_ITable_* style, and apply() lays that overlay over a screen's theme before its views
 * are inflated. color() reads an ax* attribute through a context's theme, so views built in code
 * get the same colours as the layouts.
 */
package com.peltelix.app.ui

import android.content.Context
import android.util.TypedValue
import androidx.core.content.ContextCompat
import com.peltelix.app.R

object AppTheme {

    /** Theme names in display order; the first is the default. */
    val ALL = listOf("forest", "fresh", "sky")

    /** The stored theme, or forest when none (or an unknown name) is stored. */
    fun current(ctx: Context): String {
        val t = ctx.getSharedPreferences("owner_settings", Context.MODE_PRIVATE)
            .getString("app_theme", ALL[0]) ?: ALL[0]
        return if (t in ALL) t else ALL[0]
    }

    fun label(theme: String): String = when (theme) {
        "fresh" -> "Fresh"
        "sky" -> "Sky"
        else -> "Forest"
    }

    private fun style(theme: String): Int = when (theme) {
        "fresh" -> R.style.ThemeOverlay_ITable_Fresh
        "sky" -> R.style.ThemeOverlay_ITable_Sky
        else -> R.style.ThemeOverlay_ITable_Forest
    }

    /**
     * Overlays the current theme on the context's theme (force = true, so its ax* values win). An
     * activity calls it before setContentView; views already inflated keep their old colours.
     */
    fun apply(activity: Context) {
        activity.theme.applyStyle(style(current(activity)), true)
    }

    /** The colour an ax* attribute resolves to in the context's theme; 0 when it is not set. */
    fun color(ctx: Context, attr: Int): Int {
        val tv = TypedValue()
        if (!ctx.theme.resolveAttribute(attr, tv, true)) return 0
        // A reference to a colour resource is read through the resources; an inline colour is the
        // value itself.
        return if (tv.resourceId != 0) ContextCompat.getColor(ctx, tv.resourceId) else tv.data
    }
}
