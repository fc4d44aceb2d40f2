/*
 * Keeps the screen pinned through startLockTask while a persisted on flag is set and the app is
 * not device owner. It also offers helpers for launcher detection, panel intents and settings
 * shortcuts. State lives in a private preferences file holding the on flag, the staff-out time and
 * the staff-exited flag, plus an in-memory timestamp of the last pin request. ensure() is the only
 * method here that pins, and it applies its gates in order. enable() sets the flag and calls
 * ensure() at once, while disable() and staffLeft() clear or suspend the lock and unpin.
 */
package com.peltelix.app.lock

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import com.peltelix.app.cloud.Cloud
import com.peltelix.app.ui.AdminActivity
import com.peltelix.app.ui.InGameMenuActivity
import com.peltelix.app.ui.InGameMenuActivityPinned
import com.peltelix.app.ui.MenuActivity
import com.peltelix.app.ui.MenuActivityPinned
import com.peltelix.app.ui.PauseActivity
import com.peltelix.app.ui.PauseActivityPinned

/**
 * Soft kiosk lock based on screen pinning (startLockTask), used when the app
 * is not the device owner.
 */
object SoftLock {
    private const val PREFS = "soft_lock"
    private const val KEY_ON = "on"
    private const val KEY_OUT = "staff_out_at"

    private const val KEY_EXITED = "staff_exited"

    /**
     * STAFF_OUT_MS (10 minutes) is compared against wall-clock time stored under KEY_OUT. RETRY_MS
     * is compared against elapsedRealtime.
     */
    private const val STAFF_OUT_MS = 10 * 60_000L   // honour staff away-window
    private const val RETRY_MS = 60_000L            // minimum gap between pin requests

    /**
     * Holds the elapsedRealtime of the last startLockTask attempt, where 0 means no attempt yet.
     * enable() resets it to 0 so that its own ensure() call is not throttled.
     */
    @Volatile private var lastAsk = 0L

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isOn(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_ON, false)
    fun isDeviceOwner(ctx: Context): Boolean = runCatching {
        ctx.getSystemService(DevicePolicyManager::class.java)
            .isDeviceOwnerApp(ctx.packageName)
    }.getOrDefault(false)

    fun isHomeApp(ctx: Context): Boolean {
        return runCatching {
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            val resolve = ctx.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            // Resolves which activity currently answers HOME. A null resolution or any other
            // package gives false.
            resolve?.activityInfo?.packageName == ctx.packageName
        }.getOrDefault(false)
    }

    /** True when any lock task mode (pinned or locked) is active. */
    @Suppress("DEPRECATION")
    fun isPinned(ctx: Context): Boolean = runCatching {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
    }.getOrDefault(false)

    /** Turn the soft lock on and pin right now. */
    fun enable(a: Activity) {
        prefs(a).edit().putBoolean(KEY_ON, true).apply()
        lastAsk = 0L
        ensure(a)
    }

    /** Turn the soft lock off and exit pinning. */
    fun disable(a: Activity) {
        prefs(a).edit().putBoolean(KEY_ON, false).apply()
        unpin(a)
    }

    /** Staff leaving: record the time, which suspends re-pinning for the
     *  staff away-window, and exit pinning. */
    fun staffLeft(a: Activity) {
        prefs(a).edit().putLong(KEY_OUT, System.currentTimeMillis()).apply()
        unpin(a)
    }

    /** Persisted flag for whether staff have exited. */
    fun setStaffExited(ctx: Context, exited: Boolean) { runCatching { prefs(ctx).edit().putBoolean(KEY_EXITED, exited).commit() } }
    fun staffExited(ctx: Context): Boolean = runCatching { prefs(ctx).getBoolean(KEY_EXITED, false) }.getOrDefault(false)

    /** Is there another launcher installed to fall through to? */
    fun otherHome(ctx: Context): Intent? {
        return try {
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            val list = ctx.packageManager.queryIntentActivities(intent, 0)
            // Takes the first HOME activity from another package, in query order. It returns null
            // when only this app answers HOME or when the query throws.
            val target = list.firstOrNull { it.activityInfo.packageName != ctx.packageName }
                ?: return null
            // The copy keeps ACTION_MAIN and CATEGORY_HOME, targets that exact activity, and adds
            // NEW_TASK so a plain Context can start it.
            Intent(intent).setClassName(target.activityInfo.packageName, target.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        } catch (t: Throwable) { null }
    }

    fun unpin(a: Activity) { runCatching { if (isPinned(a)) a.stopLockTask() } }

    /** Pins the screen when the soft lock should be active. */
    fun ensure(a: Activity) {
        try {
            if (!isOn(a)) return
            if (isDeviceOwner(a)) return            // device owner: this soft lock stands down
            // Never pin while cloud is inactive; drop any existing pin instead.
            if (!Cloud.isActive()) { unpin(a); return }
            if (isPinned(a)) return
            val staffOutAt = prefs(a).getLong(KEY_OUT, 0L)
            // staff-away window: don't ask Android to pin
            if (staffOutAt != 0L && System.currentTimeMillis() - staffOutAt in 0L..STAFF_OUT_MS) return
            // admin and table-lock screens are not pinned
            if (a is AdminActivity) return
            if (a is TableLockActivity) return
            val now = SystemClock.elapsedRealtime()
            // Example: with lastAsk 100000 and now 130000, the 30000 ms gap is under 60000, so the
            // request is skipped. lastAsk is recorded before startLockTask, so a call that throws
            // still counts as an attempt.
            if (lastAsk != 0L && now - lastAsk < RETRY_MS) return   // one request per minute
            lastAsk = now
            a.startLockTask()
        } catch (e: Exception) { Log.e("SoftLock", "pin failed: ${e.message}") }
    }

    /** True only for screen pinning (LOCK_TASK_MODE_PINNED), not LOCKED mode. */
    @Suppress("DEPRECATION")
    fun isScreenPinned(ctx: Context): Boolean = runCatching {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        am.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_PINNED
    }.getOrDefault(false)

    /** Intent for the given panel, swapped for its pinned variant while the
     *  screen is pinned. */
    fun panel(ctx: Context, cls: Class<out Activity>): Intent {
        val screenPinned = isScreenPinned(ctx)
        return Intent(ctx, when {
            // Only these three panels have pinned variants. Any other class keeps cls unchanged,
            // and so does LOCKED mode, because the swap needs PINNED mode.
            screenPinned && cls == PauseActivity::class.java -> PauseActivityPinned::class.java
            screenPinned && cls == MenuActivity::class.java -> MenuActivityPinned::class.java
            screenPinned && cls == InGameMenuActivity::class.java -> InGameMenuActivityPinned::class.java
            else -> cls
        })
    }

    /** Opens the first available of the home, default-apps or general
     *  settings screens. */
    fun openHomeSettings(a: Activity) {
        val candidates = listOf(Intent(Settings.ACTION_HOME_SETTINGS),
            Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS), Intent(Settings.ACTION_SETTINGS))
        // Stops at the first intent that starts without throwing. For example, it falls back to
        // general settings when no activity handles the home settings action.
        for (intent in candidates) if (runCatching { a.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess) break
    }

    /** Opens the security settings, or general settings as a fallback. */
    fun openPinSettings(a: Activity) {
        val candidates = listOf(Intent(Settings.ACTION_SECURITY_SETTINGS), Intent(Settings.ACTION_SETTINGS))
        for (intent in candidates) if (runCatching { a.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess) break
    }
}
