/*
 * Click action for one theme choice. It saves the choice as app_theme in OwnerSettings, redraws
 * themeRow so the selection shows, and tells the user the home screen changes when they go back.
 */
package com.peltelix.app.ui

import android.widget.LinearLayout

import com.peltelix.app.sync.OwnerSettings

class ThemeSelectedAction(
    private val activity: AdminActivity,
    private val theme: String,
    private val themeRow: LinearLayout
) : () -> Unit {
    override fun invoke() {
        OwnerSettings.save(activity, mapOf(OwnerSettings.K_THEME to theme))
        AdminActivity.renderThemes(themeRow, activity)
        activity.toast(
            "Look changed to " + AppTheme.label(theme) + ". " +
                    "The home screen updates when you go back."
        )
    }
}
