/*
 * Installs the APKs listed in BUNDLED from the app's assets without prompting, but only when this
 * app is Device Owner. A package is installed only when it is missing or older than its pinned
 * version code. installIfNeeded runs those checks on the caller's thread, then hands the pending
 * list to a single background thread guarded by running. install streams each asset into a
 * PackageInstaller session and commits it with a PendingIntent whose broadcast reaches a one-shot
 * receiver. On a success status, that receiver posts onInstalled to the main thread.
 */
package com.peltelix.app.kiosk

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.peltelix.app.update.Updater
import java.io.IOException

/**
 * Silently installs bundled games embedded in the APK at build time.
 *
 *   - When the device is kiosk Device Owner, installs run WITHOUT a dialog.
 *   - When NOT Device Owner the install is skipped.
 *
 * Each bundled APK has its version code pinned; we compare against the version installed
 * on the device and only install when the package is absent or the bundled version is
 * STRICTLY NEWER.
 */
object BundledApkInstaller {

    private const val TAG = "BundledApkInstaller"
    /**
     * The package name is appended to this prefix, so each package gets its own action and its own
     * receiver.
     */
    private const val ACTION = "com.peltelix.BUNDLED_INSTALL_RESULT"

    /**
     * Callback invoked (on the main thread) after a bundled package
     * installs SUCCESSFULLY.
     */
    @Volatile var onInstalled: (() -> Unit)? = null

    private class Bundled(val assetPath: String, val packageName: String, val versionCode: Long)

    // Every APK bundled under assets/bundled/. Each will be installed silently by
    // the kiosk Device Owner if its version is newer than the installed copy
    // (or the package is absent).
    private val BUNDLED = listOf(
        Bundled(
            assetPath = "bundled/cbg-pro.apk",
            packageName = "com.clavierhaus.gnubg",
            versionCode = 104L,
        ),
    )

    /**
     * Set before the worker starts and cleared in its finally, so calls made while sessions are
     * being committed return early. It is cleared once the commits are sent, not when their
     * results arrive.
     */
    @Volatile private var running = false

    fun installIfNeeded(context: Context) {
        val appContext = context.applicationContext
        val dpm = appContext.getSystemService(DevicePolicyManager::class.java)
        // A missing DevicePolicyManager counts the same as not being Device Owner.
        val isDeviceOwner = dpm?.isDeviceOwnerApp(appContext.packageName) == true
        if (!isDeviceOwner) {
            Log.d(TAG, "Not Device Owner, skipping silent install of bundled games")
            return
        }
        if (running) return

        // The filtering happens here, so no thread is started when every package is already
        // current.
        val toInstall = BUNDLED.filter { needsInstall(appContext, it) }
        if (toInstall.isEmpty()) return

        running = true
        Thread({
            try {
                for (apk in toInstall) {
                    install(appContext, apk)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Bundled install failed: ${e.message}", e)
            } finally {
                running = false
            }
        }, "bundled-apk-install").start()
    }

    private fun needsInstall(context: Context, apk: Bundled): Boolean {
        return try {
            val pi = context.packageManager.getPackageInfo(apk.packageName, 0)
            // For example, an installed 103 against a pinned 104 gives true, while 104 or 105
            // gives false, so the installed version is never downgraded or reinstalled.
            pi.longVersionCode < apk.versionCode
        } catch (_: PackageManager.NameNotFoundException) {
            true // not installed → install
        }
    }

    @Throws(IOException::class)
    private fun install(context: Context, apk: Bundled) {
        val packageInstaller = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(apk.packageName)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On Android 12 and later, this asks for no user confirmation, which the Device
                // Owner role allows.
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
        }
        val sessionId = packageInstaller.createSession(params)
        packageInstaller.openSession(sessionId).use { session ->
            Updater.write(session, "package") { context.assets.open(apk.assetPath) }

            val statusReceiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context, intent: Intent) {
                    // A missing status defaults to -1, which never matches success.
                    val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)
                    val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                    Log.d(TAG, "Install ${apk.packageName}: status=$status $message")
                    // The receiver unregisters on its first broadcast, so each one handles exactly
                    // one install result.
                    try { ctx.applicationContext.unregisterReceiver(this) } catch (_: Exception) {}
                    // Failures are only logged.
                    if (status == PackageInstaller.STATUS_SUCCESS) {
                        // Run the listener on the main thread.
                        Handler(Looper.getMainLooper()).post { onInstalled?.invoke() }
                    }
                }
            }
            val filter = IntentFilter("$ACTION.${apk.packageName}")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Registered as not exported, because the result arrives through this app's own
                // PendingIntent, which names this package explicitly.
                context.registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                context.registerReceiver(statusReceiver, filter)
            }

            val intent = Intent("$ACTION.${apk.packageName}").setPackage(context.packageName)
            // Using sessionId as the request code keeps the PendingIntents of different sessions
            // apart. FLAG_MUTABLE lets the installer add the status extras to the intent.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                sessionId,
                intent,
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // Commit returns at once; the result comes later to statusReceiver, and use closes the
            // local session handle afterwards.
            session.commit(pendingIntent.intentSender)
        }
    }
}
