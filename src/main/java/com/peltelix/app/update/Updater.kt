/*
 * Keeps the app on the newest release. start listens to the cloud document releases/latest
 * (versionCode: Long, url: String). A release newer than the installed version code is installed
 * once the home or lock screen shows (setHomeVisible): the APK is read from its URL into a
 * PackageInstaller session, UpdatingActivity covers the screen, and the session is committed with
 * a broadcast PendingIntent to InstallResultReceiver, which hands the status to onResult. Each
 * release is tried once per run. adoptSelf reinstalls the app's own APK through the same kind of
 * session, so that the app becomes its own installer and later updates need no tap on Android 12+.
 */
package com.peltelix.app.update

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import com.peltelix.app.cloud.Cloud
import com.peltelix.app.lock.SoftLock
import com.peltelix.app.ui.UpdatingActivity
import com.peltelix.app.util.CrashGuard
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URL

/** Self-update through PackageInstaller sessions. */
object Updater {
    private const val TAG = "Updater"

    private class Release(val versionCode: Long, val url: String)

    @Volatile private var app: Context? = null
    @Volatile private var release: Release? = null
    @Volatile private var homeVisible = false
    /** The version code last handed to the installer, so a failed release is not retried in a loop. */
    @Volatile private var tried = 0L
    /** True from the start of an install until its result arrives; UpdatingActivity reads it. */
    @Volatile var installing = false
        private set

    fun start(app: Application) {
        this.app = app
        Cloud.db.collection("releases").document("latest").addSnapshotListener { snap, _ ->
            if (snap == null || !snap.exists()) return@addSnapshotListener
            val code = snap.getLong("versionCode") ?: return@addSnapshotListener
            val url = snap.getString("url") ?: return@addSnapshotListener
            release = Release(code, url)
            maybeInstall()
        }
    }

    /** Called with true while the home or lock screen is resumed and false when it pauses. */
    fun setHomeVisible(visible: Boolean) {
        homeVisible = visible
        if (visible) maybeInstall()
    }

    private fun maybeInstall() {
        val ctx = app ?: return
        val r = release ?: return
        synchronized(this) {
            if (!homeVisible || installing || r.versionCode == tried) return
            if (r.versionCode <= installedVersion(ctx)) return
            installing = true
            tried = r.versionCode
        }
        Thread({
            try {
                val id = newSession(ctx)
                ctx.packageManager.packageInstaller.openSession(id).use { s ->
                    write(s, "base.apk") { URL(r.url).openStream() }
                    ctx.startActivity(Intent(ctx, UpdatingActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    s.commit(statusSender(ctx, id))
                }
            } catch (e: Exception) {
                Log.e(TAG, "update ${r.versionCode} failed: ${e.message}")
                onResult(PackageInstaller.STATUS_FAILURE, e.message ?: e.javaClass.name)
            }
        }, "updater").start()
    }

    /**
     * Reinstalls this app's own APK so that the app becomes its own installer. "ALLOW" when the
     * install-apps permission is missing, null when the session went to Android, else the error.
     */
    fun adoptSelf(): String? {
        val ctx = app ?: return "The updater has not started"
        if (!ctx.packageManager.canRequestPackageInstalls()) return "ALLOW"
        return try {
            val id = newSession(ctx)
            ctx.packageManager.packageInstaller.openSession(id).use { s ->
                write(s, "base.apk") { File(ctx.applicationInfo.sourceDir).inputStream() }
                s.commit(statusSender(ctx, id))
            }
            null
        } catch (e: Exception) {
            e.message ?: e.javaClass.name
        }
    }

    /**
     * True when updates install without a tap: the app is device owner, or on Android 12+ it may
     * install apps and is its own installer (see adoptSelf).
     */
    fun updatesSilently(): Boolean {
        val ctx = app ?: return false
        if (SoftLock.isDeviceOwner(ctx)) return true
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
        return runCatching {
            ctx.packageManager.canRequestPackageInstalls() &&
                ctx.packageManager.getInstallSourceInfo(ctx.packageName).installingPackageName == ctx.packageName
        }.getOrDefault(false)
    }

    /** The status of a session, from InstallResultReceiver. */
    fun onResult(status: Int, message: String?) {
        val ctx = app
        when (status) {
            // InstallResultReceiver has opened Android's confirmation; the final status follows.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> return
            // Android now replaces the app and stops this process; UpdatedReceiver brings it back.
            PackageInstaller.STATUS_SUCCESS -> if (ctx != null) CrashGuard.markCleanExit(ctx)
            else -> if (ctx != null) CrashGuard.record(ctx, "Update failed (status $status): ${message.orEmpty()}")
        }
        installing = false
        UpdatingActivity.close()
    }

    private fun installedVersion(ctx: Context): Long =
        runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode }.getOrDefault(0L)

    private fun newSession(ctx: Context): Int {
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(ctx.packageName)
            // Android 12+: no confirmation when the app is its own installer or device owner.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
        }
        return ctx.packageManager.packageInstaller.createSession(params)
    }

    /**
     * Copies what open gives into the session under name. A source that can't be opened or a copy
     * that fails drops the session with its staged data. BundledApkInstaller writes through it too.
     */
    internal fun write(s: PackageInstaller.Session, name: String, open: () -> InputStream) {
        try {
            open().use { input ->
                s.openWrite(name, 0, -1).use { out ->
                    input.copyTo(out)
                    s.fsync(out)
                }
            }
        } catch (e: IOException) {
            s.abandon()
            throw e
        }
    }

    /** FLAG_MUTABLE lets the installer add the status extras to the broadcast. */
    private fun statusSender(ctx: Context, sessionId: Int): IntentSender =
        PendingIntent.getBroadcast(ctx, sessionId, Intent(ctx, InstallResultReceiver::class.java),
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT).intentSender
}
