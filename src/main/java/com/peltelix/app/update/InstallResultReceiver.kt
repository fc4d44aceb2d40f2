/*
 * Handles the status broadcast from a PackageInstaller session. When the installer needs user
 * confirmation, it unpins the screen if it was pinned and starts the confirmation intent. It then
 * always forwards the status and message to Updater.onResult. The main-looper delay applies only
 * on the pinned path, so the unpin can take hold before the launch.
 */
package com.peltelix.app.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Handler
import android.os.Looper
import com.peltelix.app.lock.SoftLock
import com.peltelix.app.ui.UpdatingActivity

/**
 * Receives the result of a package install session. While the screen is pinned, the system
 * installer's confirmation can't surface, so when user action is pending we drop the pin first
 * and then launch the confirmation intent ourselves. Every status is handed on to the Updater.
 */
internal class InstallResultReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra counts as STATUS_FAILURE, so a malformed broadcast reaches
        // Updater as a failure.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val wasPinned: Boolean

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // A system dialog must show. Drop the pin, give it ~800ms, then launch the
            // confirmation intent ourselves, and leave it unpinned so the user can accept.
            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            wasPinned = SoftLock.isScreenPinned(context)
            if (wasPinned) UpdatingActivity.unpinForInstall()
            val launch = Runnable {
                // If the confirmation intent is absent, nothing launches. NEW_TASK is needed
                // because a receiver context has no activity task. runCatching stops a failed
                // start from throwing, which on the undelayed path would skip Updater.onResult.
                confirm?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)?.let {
                    runCatching { context.startActivity(it) }
                }
            }
            // Let the unpin take effect before launching.
            if (wasPinned) Handler(Looper.getMainLooper()).postDelayed(launch, 800) else launch.run()
        }

        Updater.onResult(status, intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE))
    }
}
