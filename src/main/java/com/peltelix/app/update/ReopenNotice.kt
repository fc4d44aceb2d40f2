/*
 * Posts one high-importance notification whose tap and full-screen action both open the given
 * intent, and cancels it by the same fixed ID. Because every call shares CHANNEL and ID, repeated
 * show calls replace a single card rather than stacking new ones.
 */
package com.peltelix.app.update

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * Full-screen-intent notification that reopens the app after an update. Where the platform
 * launches the full-screen intent, the app starts directly; otherwise it remains as a tappable
 * high-priority notification.
 */
internal object ReopenNotice {
    private const val CHANNEL = "oak_reopen"
    private const val ID = 7301

    fun show(app: Context, open: Intent) {
        val nm = app.getSystemService(NotificationManager::class.java) ?: return
        // Creating a channel that already exists leaves its settings unchanged, so repeating this
        // on every show does no harm.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "OakMenu", NotificationManager.IMPORTANCE_HIGH),
        )
        // ID doubles as the request code, and FLAG_UPDATE_CURRENT makes a later show swap the
        // newest intent extras into the same PendingIntent.
        val pi = PendingIntent.getActivity(
            app, ID, open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val n = Notification.Builder(app, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("OakMenu updated")
            .setContentText("Tap to open OakMenu")
            .setCategory(Notification.CATEGORY_ALARM)
            .setContentIntent(pi)
            .setFullScreenIntent(pi, true)
            .setAutoCancel(true)
            .build()
        nm.notify(ID, n)
    }

    /** Dismiss it once we're up (tapping opened us; don't leave a stale card). Safe to call always. */
    fun clear(ctx: Context) {
        runCatching { ctx.getSystemService(NotificationManager::class.java)?.cancel(ID) }
    }
}
