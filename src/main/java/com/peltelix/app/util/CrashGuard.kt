/*
 * Crash, freeze, problem and unexpected-exit reports all land in one JSON array kept in the
 * "crash_guard" preferences file, capped at the newest 20 entries and keyed by their "at" time.
 * The newest crash or problem is also copied to a single set of pending_* keys. An uploader reads
 * these through queued() and pending() and removes them with dequeue() and clearPending(). The
 * crash handler, the watchdog and the revive tick all relaunch the app through AlarmManager. The
 * crash handler uses its own PendingIntent, while the other relaunch paths share one
 * PendingIntent, so a newer alarm replaces an older one. On start, checkUnexpectedStop() compares
 * the alive_at and clean_exit markers, or the OS exit history, with the queue so that a stop
 * already recorded is not reported twice.
 */
package com.peltelix.app.util

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.ApplicationExitInfo
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.util.Log
import com.google.firebase.Timestamp
import java.util.Date
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the app running and records why it stopped.
 *
 * install() sets an uncaught-exception handler that queues the crash, keeps it as the pending crash and schedules
 * a relaunch through AlarmManager unless the app is crash-looping.
 *
 * startWatchdog() kills and relaunches the process when the main thread stops beating for more than 20 s,
 * recording a "freeze" with the stuck stack.
 *
 * startRevive() keeps a relaunch alarm armed while locked and cancels it when unlocked. checkUnexpectedStop()
 * reports exits the app could not record itself.
 */
object CrashGuard {

    private const val TAG = "CrashGuard"
    private const val PREFS = "crash_guard"
    /**
     * enqueue keeps only the newest entries with takeLast, so adding a 21st item drops the oldest
     * one.
     */
    private const val MAX_QUEUE = 20
    /**
     * The watchdog compares this with the time since the last main-thread beat, checking every 5
     * s. A stall is therefore acted on at the first check after 20 s has passed, which can be up
     * to about 25 s after the last beat.
     */
    private const val HANG_MS = 20_000L

    /** Install the crash handler: record the crash, schedule a relaunch unless crash-looping, then kill the process. */
    fun install(ctx: Context) {
        // The handler lives for the whole process, so it holds the application context and not
        // whatever context the caller passed.
        val app = ctx.applicationContext
        // The old handler is captured before it is replaced so the finally block can still pass
        // the crash on to it.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                // One timestamp serves as the crash-loop reference, the pending_at value and the
                // base time for the relaunch alarm.
                val now = System.currentTimeMillis()
                val sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                // Count crashes in the last 5 minutes to detect a crash loop.
                val recent = sp.getString("recent", "").orEmpty().split(",")
                    .mapNotNull { it.toLongOrNull() }.filter { now - it < 5 * 60_000L }
                // The list includes this crash. Empty prefs split to [""], which toLongOrNull
                // drops. Example: stored crashes at now−240 s and now−60 s, plus this one, give
                // size 3, so no relaunch is scheduled. A crash stored at now−400 s would have been
                // filtered out, giving size 2, and the app would relaunch.
                val recentWithThis = recent + now
                // The 3000-character cap matches the trace cap that enqueue and record apply.
                val trace = Log.getStackTraceString(e).take(3000)
                val errStr = "${e.javaClass.name}: ${e.message}"
                val thrName = t.name

                // Queue it durably.
                enqueue(app, kind = "crash", error = errStr, trace = trace, thread = thrName)

                // Also keep it as the pending crash.
                sp.edit().putString("recent", recentWithThis.joinToString(","))
                    .putLong("pending_at", now)
                    .putString("pending_error", errStr.take(300))
                    .putString("pending_trace", trace)
                    .putString("pending_thread", thrName)
                    .commit()

                Log.e(TAG, "crash on ${thrName}", e)

                // Schedule a relaunch unless we're crash-looping (3 or more crashes in 5 min).
                if (recentWithThis.size < 3) {
                    // CLEAR_TASK makes the relaunch start a fresh task instead of resuming
                    // whatever was left of the crashed one.
                    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
                        ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    if (launch != null) {
                        // Request code 7001 is separate from the 7002 used by launchIntent, so
                        // cancelRevive never cancels this crash relaunch. CANCEL_CURRENT replaces
                        // any earlier 7001 intent.
                        val pi = PendingIntent.getActivity(app, 7001, launch,
                            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                        // RTC does not wake the device, so if it is asleep the relaunch happens at
                        // its next wake.
                        app.getSystemService(AlarmManager::class.java).set(AlarmManager.RTC, now + 2_000, pi)
                    }
                }
                else Log.e(TAG, "crash loop: not restarting")
            } catch (_: Throwable) {
            } finally {
                // Hand off to the previous handler, then kill so the alarm relaunches us.
                try { prev?.uncaughtException(t, e) } catch (_: Throwable) {}
                // Killing the process right away is what lets the alarm bring the app back.
                // exitProcess only runs if killProcess returns. Its code 10 differs from the
                // watchdog's 11.
                Process.killProcess(Process.myPid())
                exitProcess(10)
            }
        }
    }

    /** Record a non-crash problem through the same queue, and keep it as the pending crash too. */
    fun record(ctx: Context, error: String, trace: String = "", thread: String = "", kind: String = "problem") {
        val app = ctx.applicationContext
        // The queue entry is written first and separately from the pending keys, so one survives
        // if writing the other fails. Problems recorded here do not add to "recent" and never
        // count toward the crash-loop limit.
        enqueue(app, kind = kind, error = error, trace = trace, thread = thread)
        try {
            // The pending slot is overwritten, so only the newest crash or problem is kept. commit
            // writes synchronously, which matters because the watchdog kills the process right
            // after calling this.
            ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putLong("pending_at", System.currentTimeMillis())
                .putString("pending_error", error.take(300))
                .putString("pending_trace", trace.take(3000))
                .putString("pending_thread", thread)
                .commit()
        } catch (_: Throwable) {}
    }

    // ---- Heartbeat watchdog -----------------------------------------------------------------------------------------------

    @Volatile private var lastBeat: Long = 0L

    /** Start once. The main-thread ticker beats every 2s; a daemon checks every 5s and force-kills (+relaunches) if the main loop has stalled > 20s. No-op while a debugger is attached (so hangs aren't mistaken for freezes during dev). */
    fun startWatchdog(ctx: Context) {
        val app = ctx.applicationContext
        val main = Handler(Looper.getMainLooper())
        // Seeding the beat before the first tick runs stops the first check from seeing a gap
        // measured from 0.
        lastBeat = SystemClock.uptimeMillis()
        val tick = object : Runnable {
            override fun run() {
                // The tick can only run while the main looper is handling messages, so a blocked
                // main thread stops the beats.
                lastBeat = SystemClock.uptimeMillis()
                main.postDelayed(this, 2_000L)
            }
        }
        main.post(tick)

        // A daemon thread does not keep the process alive. The loop ends only if the thread is
        // interrupted.
        Thread({
            while (true) {
                try { Thread.sleep(5_000L) } catch (_: InterruptedException) { return@Thread }
                if (Debug.isDebuggerConnected()) continue
                // Both values come from uptimeMillis, so changes to the wall clock cannot fake or
                // hide a stall.
                val stalled = SystemClock.uptimeMillis() - lastBeat
                if (stalled > HANG_MS) {
                    // The main thread's stack is read at the moment of detection, showing where it
                    // is stuck.
                    val stack = Looper.getMainLooper().thread.stackTrace.joinToString("\n") { "  at $it" }
                    record(app, "App froze: main thread stuck ${stalled / 1000} s", stack, "main", "freeze")
                    Log.e(TAG, "main thread stuck $stalled ms, restarting")
                    // The relaunch uses the shared 7002 PendingIntent, so it fires between 2 and
                    // 12 s from now because of the 10 s window.
                    scheduleLaunch(app, delayMs = 2_000)
                    Process.killProcess(Process.myPid())
                    exitProcess(11)
                }
            }
        }, "oak-watchdog").apply { isDaemon = true }.start()
    }

    // ---- Revive-after-a-minute --------------------------------------------------------------------------------------------

    private const val KEY_ARMED = "revive_armed"   // the revive alarm is armed
    /**
     * Set by reportAndroidExits and read and cleared by takeBackNotice.
     */
    private const val KEY_BACK = "show_back"      // an Android exit in the past 10 min was reported
    private const val REVIVE_MS = 60_000L
    /** Arm/disarm the revive alarm from the lock state every 20 s: while locked the alarm is pushed 60 s out on each tick, when unlocked it is cancelled. Each tick also stamps `alive_at`. */
    fun startRevive(ctx: Context, lockedNow: () -> Boolean) {
        val app = ctx.applicationContext
        // Ticks run on the main thread, so lockedNow is always called there.
        val main = Handler(Looper.getMainLooper())
        // The previous run was armed: schedule a relaunch in case this start doesn't get far.
        try { if (prefs(app).getBoolean(KEY_ARMED, false)) scheduleLaunch(app, delayMs = REVIVE_MS / 2) } catch (_: Throwable) {}

        val tick = object : Runnable {
            override fun run() {
                try {
                    val locked = lockedNow()
                    // apply writes in the background. The flag is read on the next start to decide
                    // whether to schedule the early 30 s relaunch.
                    prefs(app).edit().putBoolean(KEY_ARMED, locked).apply()
                    // Each call replaces the previous alarm because it uses the same
                    // PendingIntent. With ticks every 20 s and a 60 s delay, the alarm never fires
                    // while ticks continue. If the process dies right after a tick, it fires 60–70
                    // s later.
                    if (locked) scheduleLaunch(app, delayMs = REVIVE_MS)   // keep pushing out while locked
                    else cancelRevive(app)                                   // unlocked → stand down
                } catch (_: Throwable) {}
                // Alive marker, read by checkUnexpectedStop on the next start.
                try { prefs(app).edit().putLong("alive_at", System.currentTimeMillis()).apply() } catch (_: Throwable) {}
                // The tick reschedules itself, so the chain runs for the life of the process.
                // Calling startRevive again would start a second chain.
                main.postDelayed(this, 20_000L)
            }
        }
        // The first tick runs after 5 s and replaces or cancels the 30 s startup alarm scheduled
        // just above.
        main.postDelayed(tick, 5_000L)
    }

    /** For the status area: was an Android exit in the past 10 minutes reported? Returns true once, then clears. Never throws. */
    fun takeBackNotice(ctx: Context): Boolean {
        return try {
            val sp = prefs(ctx)
            val v = sp.getBoolean(KEY_BACK, false)
            // Reading and clearing the flag together makes the notice show once for each set of
            // reported exits.
            if (v) sp.edit().putBoolean(KEY_BACK, false).apply()
            v
        } catch (_: Throwable) { false }
    }

    /** Disarm the revive alarm. Swallows errors. */
    fun cancelRevive(ctx: Context) {
        // commit ensures the disarmed flag is stored before the alarm is cancelled and the method
        // returns.
        try { prefs(ctx).edit().putBoolean(KEY_ARMED, false).commit() } catch (_: Throwable) {}
        try {
            val app = ctx.applicationContext
            // This builds the same request code and launch intent used by scheduleLaunch, so the
            // cancel matches that alarm.
            val pi = launchIntent(app) ?: return
            val am = ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            am?.cancel(pi)
        } catch (_: Throwable) {}
    }

    // ---- shared helpers ---------------------------------------------------------------------------------------------------

    private fun launchIntent(app: Context): PendingIntent? {
        // Returns null when the package has no launcher activity. Every caller then does nothing.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)?.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK) ?: return null
        // The watchdog, revive and launchSoon all share request code 7002 with UPDATE_CURRENT.
        // There is at most one such relaunch pending at any time, and the newest call sets its
        // time.
        return PendingIntent.getActivity(app, 7002, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /** Start the app again in `inMs`. */
    fun launchSoon(ctx: Context, inMs: Long) { try { scheduleLaunch(ctx.applicationContext, inMs) } catch (_: Throwable) {} }

    private fun scheduleLaunch(app: Context, delayMs: Long) {
        val pi = launchIntent(app) ?: return
        val am = app.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        // setWindow (inexact) is allowed without SCHEDULE_EXACT_ALARM
        val windowMs = 10_000L
        // Example: a 60 000 ms delay lets the system fire the alarm anywhere from 60 to 70 s after
        // now.
        am.setWindow(AlarmManager.RTC, System.currentTimeMillis() + delayMs, windowMs, pi)
    }

    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Remember which game is up, so queued errors are tagged with it. Swallows errors. */
    fun setGame(ctx: Context, slug: String) { try { prefs(ctx).edit().putString("game", slug).apply() } catch (_: Throwable) {} }

    /** Marks the coming exit as planned, so the next start doesn't report it. */
    fun markCleanExit(ctx: Context) { try { prefs(ctx).edit().putBoolean("clean_exit", true).commit() } catch (_: Throwable) {} }

    /** On start: report how the previous run ended if it wasn't planned, then reset the clean-exit marker and stamp `alive_at`. Android 11+ reads the OS exit history; older versions report a stop within 3 minutes of the last alive stamp with no clean exit and nothing queued around it. */
    fun checkUnexpectedStop(ctx: Context) {
        // Level 30 is Android 11, where getHistoricalProcessExitReasons is available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try { reportAndroidExits(ctx) } catch (_: Throwable) {}
            try {
                // This reset runs after the report so that reportAndroidExits still sees the
                // clean_exit value left by the previous run.
                prefs(ctx).edit().putBoolean("clean_exit", false).putLong("alive_at", System.currentTimeMillis())
                    .apply()
            } catch (_: Throwable) {}
            return
        }
        try {
            val sp = prefs(ctx)
            val aliveAt = sp.getLong("alive_at", 0L)
            val now = System.currentTimeMillis()
            // Something was already queued around the last alive stamp: that stop is known.
            val alreadyQueued = queueItems(ctx).any { it.optLong("at") >= aliveAt - 30_000 }
            // Example: alive_at at T and now at T+120 000 is under 180 000, so with no clean exit
            // and no entry at or after T−30 000 a stop is recorded. At T+240 000 nothing is
            // recorded. An alive_at of 0, meaning never stamped, also records nothing.
            if (aliveAt > 0L && now - aliveAt < 180_000L && !sp.getBoolean("clean_exit", false) && !alreadyQueued) {
                record(ctx, "App stopped without an error" + lastExitReason(ctx), "", "", "unexpected_stop")
            }
            // The markers are reset and re-stamped whether or not a stop was reported, ready for
            // the next start's check.
            sp.edit().putBoolean("clean_exit", false).putLong("alive_at", now).apply()
        } catch (_: Throwable) {}
    }

    /** Queue the exits Android recorded (ApplicationExitInfo) since the last check that the app didn't record itself. The first run only sets the baseline. */
    private fun reportAndroidExits(ctx: Context) {
        try {
            val app = ctx.applicationContext
            val sp = prefs(app)
            // 0 means the history has never been read.
            val last = sp.getLong("exit_seen", 0L)
            val am = app.getSystemService(ActivityManager::class.java)
            // Asks for at most 16 of the most recent exits. They are re-sorted oldest first below.
            val exits = am.getHistoricalProcessExitReasons(app.packageName, 0, 16)
            // Only the main process with the package's own name is considered, and only exits
            // newer than the stored cursor.
            val fresh = exits.filter { it.processName == app.packageName && it.timestamp > last }.sortedBy { it.timestamp }
            val firstRun = last == 0L
            // Our own crash queue: a death we recorded ourselves must not be recorded a second time by this.
            val queuedAt = queueItems(app).map { it.optLong("at") }
            // Set by markCleanExit before a planned exit.
            val cleanMark = sp.getBoolean("clean_exit", false)
                // Exits around the last install or update are expected.
                val installedAt = try { app.packageManager.getPackageInfo(app.packageName, 0).lastUpdateTime } catch (_: Throwable) { 0L }
                // On the first run the loop stops at once, so nothing is reported. Only the cursor
                // moves, to the current time.
                for (e in fresh) {
                        // Baseline: on the first run everything in the history is older than this check.
                    if (firstRun) break
                    // Killed by installing this package.
                    val desc = e.description ?: ""
                    // Skips an exit whose description says it was killed while this package was
                    // being installed.
                    if (desc.contains("installPackage", ignoreCase = true) && desc.contains(app.packageName)) continue
                    // Example: an update time at U skips exits from U−180 000 to U+180 000. If the
                    // package lookup fails, the value is 0 and this check is off.
                    if (installedAt > 0 && kotlin.math.abs(e.timestamp - installedAt) < 3 * 60_000L) continue
                    // Only a false result here can lead to a report.
                    val expected = when (e.reason) {
                        ApplicationExitInfo.REASON_EXIT_SELF -> true
                        ApplicationExitInfo.REASON_CRASH ->
                            // Already queued by our own crash handler.
                            queuedAt.any { kotlin.math.abs(it - e.timestamp) < 15_000L }
                        // One clean_exit flag covers every user-requested exit in this batch.
                        ApplicationExitInfo.REASON_USER_REQUESTED -> cleanMark
                        // The trailing space and the end-of-text check mean a description of "stop
                        // <package>" matches, but "stop <package>.extra" matches neither.
                        ApplicationExitInfo.REASON_PACKAGE_UPDATED ->
                            desc.contains("stop ${app.packageName} ") || desc.endsWith("stop ${app.packageName}")
                        else -> false
                    }
                // The 15 s check below also covers kinds other than crashes.
                if (expected) continue
                // Close in time to something we queued ourselves.
                if (queuedAt.any { kotlin.math.abs(it - e.timestamp) < 15_000L }) continue
                val label = when (e.reason) {
                    ApplicationExitInfo.REASON_LOW_MEMORY -> "Android closed OakMenu: low memory"
                    ApplicationExitInfo.REASON_ANR -> "OakMenu stopped responding (ANR)"
                    ApplicationExitInfo.REASON_CRASH -> "OakMenu crashed"
                    ApplicationExitInfo.REASON_CRASH_NATIVE -> "OakMenu crashed (native code)"
                    ApplicationExitInfo.REASON_USER_REQUESTED -> "OakMenu was force-stopped"
                    ApplicationExitInfo.REASON_USER_STOPPED -> "OakMenu was stopped from Android settings"
                    ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "Android closed OakMenu: a part it uses stopped"
                    // status holds the number of the signal that killed the process.
                    ApplicationExitInfo.REASON_SIGNALED -> "OakMenu was killed by a signal (${e.status})"
                    ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "Android closed OakMenu to update another app"
                    ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "Android closed OakMenu: too much battery or CPU use"
                    ApplicationExitInfo.REASON_FREEZER -> "Android closed OakMenu while it was frozen in the background"
                    else -> "Android closed OakMenu"
                }
                // The exit's own time is stored as at, so the 15 s checks here and dequeue by
                // localId both use the OS time of the exit.
                enqueue(app, kind = "android_exit",
                    error = "$label (reason ${e.reason}): ${e.description ?: ""}".take(300),
                    trace = "", thread = "", at = e.timestamp)
                // Only an exit in the past 10 minutes shows the notice.
                if (System.currentTimeMillis() - e.timestamp < 10 * 60_000L) {
                    // apply is enough here because nothing kills the process right after.
                    sp.edit().putBoolean(KEY_BACK, true).apply()
                }
            }
            // Move the cursor past everything read; on the first run, up to now.
            val newest = fresh.maxOfOrNull { it.timestamp } ?: 0L
            // Example: on the first run, last 0 and any newest value end with the cursor at now.
            // On a later run with last T and fresh exits up to T2, the cursor becomes T2. With
            // nothing fresh it stays at T. If anything throws, the cursor is not updated and the
            // same exits are read again on the next start.
            sp.edit().putLong("exit_seen", maxOf(last, newest, if (firstRun) System.currentTimeMillis() else 0L)).apply()
        } catch (_: Throwable) { }
    }

    /** Name the last exit of our process (Android 11+), so the line tells what happened. Empty below Android 11. */
    private fun lastExitReason(ctx: Context): String {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return ""
            val am = ctx.getSystemService(ActivityManager::class.java)
            // The API lists exits newest first, so this takes the latest exit of the main process.
            val last = am.getHistoricalProcessExitReasons(ctx.packageName, 0, 5)
                .firstOrNull { it.processName == ctx.packageName } ?: return ""
            // The result starts with ": " so it can be appended straight after the message; it is
            // capped at 200 characters.
            return ": reason ${last.reason}, ${last.description ?: ""}".take(200)
        } catch (_: Throwable) { return "" }
    }

    // ---- durable queue ----------------------------------------------------------------------------------------------------

    private fun queueItems(ctx: Context): List<JSONObject> {
        return try {
            // The queue is one JSON array string. If it cannot be parsed, an empty list is used,
            // and the next enqueue overwrites the bad value.
            val arr = JSONArray(prefs(ctx).getString("queue", "[]"))
            (0 until arr.length()).map { arr.getJSONObject(it) }
        } catch (_: Throwable) { emptyList() }
    }

    private fun enqueue(app: Context, kind: String, error: String, trace: String, thread: String,
                        at: Long = System.currentTimeMillis()) {
        try {
            val sp = prefs(app)
            // If the package lookup fails, the version fields fall back to an empty string and 0.
            val pi = try { app.packageManager.getPackageInfo(app.packageName, 0) } catch (_: Throwable) { null }
            val item = JSONObject()
                .put("at", at).put("kind", kind)
                .put("error", error.take(300)).put("trace", trace.take(3000)).put("thread", thread.take(100))
                .put("game", sp.getString("game", "").orEmpty().take(80))
                .put("appVersion", pi?.versionName.orEmpty().take(40))
                .put("versionCode", pi?.longVersionCode ?: 0L)
            // Read, append, trim: with 20 stored items, the new one pushes out the oldest.
            val all = (queueItems(app) + item).takeLast(MAX_QUEUE)
            // commit() not apply(): write on THIS thread before any death can race it (apply flushes on a background thread).
            sp.edit().putString("queue", JSONArray(all).toString()).commit()
        } catch (_: Throwable) {}
    }

    /** The queued items as maps for upload. */
    fun queued(ctx: Context): List<Map<String, Any>> = queueItems(ctx).map { o ->
        mapOf(
            "at" to Timestamp(Date(o.optLong("at"))),
            "localId" to o.optLong("at"),
            "kind" to o.optString("kind"), "error" to o.optString("error"),
            "trace" to o.optString("trace"), "thread" to o.optString("thread"),
            "game" to o.optString("game"), "appVersion" to o.optString("appVersion"),
            "versionCode" to o.optLong("versionCode"),
        )
    }

    /** Drop one item, matched by its local `at`. */
    fun dequeue(ctx: Context, localId: Long) {
        try {
            // Removes every item whose at equals localId, so two items with the same time are
            // removed together.
            val kept = queueItems(ctx).filterNot { it.optLong("at") == localId }
            // Unlike enqueue, this uses the asynchronous apply.
            prefs(ctx).edit().putString("queue", JSONArray(kept).toString()).apply()
        } catch (_: Throwable) {}
    }

    // ---- Pending crash ----------------------------------------------------------------------------------------------------

    /** The most recent crash or problem (null if none), written with commit() when it happened. */
    fun pending(ctx: Context, appVersion: String): Map<String, Any>? {
        // Opens the same "crash_guard" file as prefs().
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val at = sp.getLong("pending_at", 0L)
        // A pending_at of 0 means nothing is pending. clearPending removes this key, so afterwards
        // the method returns null.
        if (at == 0L) return null
        return mapOf(
            "at" to Timestamp(Date(at)),
            "appVersion" to appVersion.take(40),
            "error" to sp.getString("pending_error", "").orEmpty(),
            "trace" to sp.getString("pending_trace", "").orEmpty(),
            "thread" to sp.getString("pending_thread", "").orEmpty().take(100),
        )
    }

    /** Clear the pending crash. */
    fun clearPending(ctx: Context) {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Only the pending_* keys are removed. The queue and the "recent" crash times stay.
        sp.edit().remove("pending_at").remove("pending_error").remove("pending_trace")
            .remove("pending_thread").apply()
    }
}
