/*
 * Makes HomeGate the persistent HOME activity and hides the Play Store package while the app is
 * device owner; clear() undoes both. The two methods share the isSet flag. set() does nothing
 * after one full success until clear() resets the flag. Both methods first check device ownership
 * and quietly return when it is missing.
 */
package com.peltelix.app.kiosk

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import com.peltelix.app.admin.KioskDeviceAdminReceiver
import com.peltelix.app.ui.HomeGate

/** Locks the tablet HOME button to this app (device-owner only). */
object KioskHome {

    private const val PLAY_STORE = "com.android.vending"

    /**
     * Becomes true only after every step of set() finishes without throwing. clear() resets it so
     * that a later set() applies the policy again.
     */
    @Volatile private var isSet = false

    private fun dpm(ctx: Context) = ctx.getSystemService(DevicePolicyManager::class.java)
    private fun admin(ctx: Context) = KioskDeviceAdminReceiver.getComponentName(ctx)

    fun set(ctx: Context) {
        if (isSet) return
        try {
            val d = dpm(ctx) ?: return
            if (!d.isDeviceOwnerApp(ctx.packageName)) return
            val filter = IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
                addCategory(Intent.CATEGORY_DEFAULT)
            }
            // Drop our previous HOME claim, then assert our gate as the
            // persistent HOME activity.
            d.clearPackagePersistentPreferredActivities(admin(ctx), ctx.packageName)
            // The filter matches ACTION_MAIN with both the HOME and DEFAULT categories, which are
            // the categories a HOME press resolves against.
            d.addPersistentPreferredActivity(
                admin(ctx), filter,
                ComponentName(ctx.packageName, HomeGate::class.java.name)
            )
            // Hide the Play Store while the kiosk is set.
            runCatching { d.setApplicationHidden(admin(ctx), PLAY_STORE, true) }
            isSet = true
        } catch (e: Exception) { Log.e("KioskHome", "set failed: ${e.message}") }
    }

    /** Full teardown: drop our HOME gate and unhide the Play Store. */
    fun clear(ctx: Context) {
        try {
            val d = dpm(ctx) ?: return
            if (!d.isDeviceOwnerApp(ctx.packageName)) return
            d.clearPackagePersistentPreferredActivities(admin(ctx), ctx.packageName)
            // runCatching keeps a failure to unhide the package from skipping the isSet reset
            // below it.
            runCatching { d.setApplicationHidden(admin(ctx), PLAY_STORE, false) }
            isSet = false
        } catch (e: Exception) { Log.e("KioskHome", "clear failed: ${e.message}") }
    }
}
