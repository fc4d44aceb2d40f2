/*
 * Reacts only to the app's own package-replaced broadcast and tries three routes back into
 * MainActivity in order: a direct start, a CrashGuard relaunch after 3 s, then ReopenNotice. The
 * direct start and the notice are wrapped in runCatching, so a failed start still reaches the
 * backups.
 */
package com.peltelix.app.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.peltelix.app.ui.MainActivity
import com.peltelix.app.util.CrashGuard

/**
 * Relaunches the app when MY_PACKAGE_REPLACED arrives after a self-update, backed up by a
 * delayed relaunch and a full-screen-intent notification in case the direct start is blocked.
 */
internal class UpdatedReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        val appCtx = context.applicationContext
        // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a second
        // one. The same intent is reused for the notification.
        val main = Intent(appCtx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

        // Bring the app back.
        runCatching { appCtx.startActivity(main) }

        // Backup: a delayed relaunch in case the direct start above was blocked.
        CrashGuard.launchSoon(appCtx, 3_000)

        // Further backup: a full-screen-intent notification that opens MainActivity, or at worst
        // leaves a card the user can tap.
        runCatching { ReopenNotice.show(appCtx, main) }
    }
}
