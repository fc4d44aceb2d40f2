/*
 * Self-update: a newer release named in the cloud's releases/latest installs through a
 * PackageInstaller session once the home screen shows, UpdatingActivity covers it, the session's
 * status broadcast reaches InstallResultReceiver and Updater.onResult, and UpdatedReceiver brings
 * the app back after MY_PACKAGE_REPLACED. Then the rules: the pending-user-action path (unpin,
 * delayed confirmation, a later failure recorded and the screen closed) and adoptSelf's outcomes
 * through TableLockActivity's update step.
 */
package com.peltelix.app.update

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.peltelix.app.TestKiosk
import com.peltelix.app.TestKiosk.app
import com.peltelix.app.cloud.Cloud
import com.peltelix.app.lock.TableLockActivity
import com.peltelix.app.ui.MainActivity
import com.peltelix.app.ui.UpdatingActivity
import com.peltelix.app.util.CrashGuard
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import java.io.File

/** Android's installer answers later, through the status sender; Robolectric's answers at once, without a status. */
@Implements(PackageInstaller.Session::class)
class QuietSession : ShadowPackageInstaller.ShadowSession() {
    /**
     * The commit does nothing, so the session stays open and no status arrives until a test sends
     * one through status(); otherwise the shadow would finish the commit at once with no status
     * extra, and InstallResultReceiver would never see a result.
     */
    @Implementation public override fun commit(statusReceiver: IntentSender) {}
}

/**
 * Every test in this class runs with QuietSession in place of Robolectric's own session shadow.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [QuietSession::class])
class UpdaterTest {

    /**
     * Activities the app started, gathered by drain() across calls so that startedUntil can still
     * find intents already taken off the shadow's queue; tests clear it before a step whose starts
     * they check.
     */
    private val started = mutableListOf<Intent>()
    /**
     * Set by installFromHome so that leaveHome can pause that home screen after the test.
     */
    private var home: ActivityController<MainActivity>? = null

    /**
     * Pausing the home screen and deleting releases/latest means the next test does not begin with
     * a resumed home screen or a release already named.
     */
    @After fun leaveHome() { home?.pause(); Cloud.db.collection("releases").document("latest").delete() }

    /** Names a release in the cloud, shows the home screen and waits until its session is committed. */
    private fun installFromHome(versionCode: Long): Pair<Int, Intent> {
        TestKiosk.fresh(); TestKiosk.activate()
        Updater.setHomeVisible(false) // an earlier test's home screen may have stayed resumed
        // 4096 bytes, each its index cut to a byte, so the values run 0..127 then -128..-1 and
        // repeat every 256; the file only needs to exist and be readable through the file: URI
        // below.
        val apk = File.createTempFile("release", ".apk").apply { writeBytes(ByteArray(4096) { it.toByte() }); deleteOnExit() }
        Cloud.db.collection("releases").document("latest").set(mapOf("versionCode" to versionCode, "url" to apk.toURI().toString()))
        TestKiosk.idle(300)
        val installer = app.packageManager.packageInstaller
        assertTrue("nothing installs before the home screen shows", installer.mySessions.isEmpty())
        // Showing the home screen is what the assert above waited for; the install should start
        // only after this.
        home = Robolectric.buildActivity(MainActivity::class.java).setup()
        var sender: PendingIntent? = null
        // A session alone is not enough: the loop also waits until the app has made the session's
        // status sender, so that status() can send through it.
        assertTrue(TestKiosk.until {
            val id = installer.mySessions.firstOrNull()?.sessionId
            // FLAG_NO_CREATE makes getBroadcast return null instead of creating an intent, so a
            // non-null result proves the app already made a broadcast to InstallResultReceiver
            // with the session id as its request code.
            if (id != null) sender = PendingIntent.getBroadcast(app, id, Intent(app, InstallResultReceiver::class.java),
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_NO_CREATE)
            sender != null
        })
        // The !! fails the test if UpdatingActivity never started.
        return installer.mySessions.first().sessionId to startedUntil(UpdatingActivity::class.java.name)!!
    }

    /**
     * Matching on the action as well as the class lets this find ACTION_CONFIRM_INSTALL, which has
     * no component; it returns the latest match, or null if TestKiosk.until gave up.
     */
    private fun startedUntil(cls: String): Intent? {
        TestKiosk.until { drain(); started.any { it.component?.className == cls || it.action == cls } }
        return started.lastOrNull { it.component?.className == cls || it.action == cls }
    }

    /**
     * Moves every queued started activity into started and returns once nextStartedActivity gives
     * null.
     */
    private fun drain() { while (true) started += shadowOf(app).nextStartedActivity ?: return }

    /** What Android's installer sends through the session's status PendingIntent. */
    private fun status(sessionId: Int, status: Int, fill: Intent.() -> Unit = {}) {
        // Sends a fill-in intent carrying EXTRA_STATUS, plus whatever fill adds, through the app's
        // own sender for this session, as Android's installer would; the !! fails if the app made
        // none.
        PendingIntent.getBroadcast(app, sessionId, Intent(app, InstallResultReceiver::class.java),
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_NO_CREATE)!!
            .send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).apply(fill))
        // Lets the receiver's work on the main looper run before the caller asserts.
        TestKiosk.idle(100)
    }

    @Test
    fun newerReleaseInstallsFromTheHomeScreenAndTheAppComesBack() {
        val (id, updatingIntent) = installFromHome(1001L)
        val updating = Robolectric.buildActivity(UpdatingActivity::class.java, updatingIntent).setup().get()
        assertFalse(updating.isFinishing)

        status(id, PackageInstaller.STATUS_SUCCESS)
        assertTrue(updating.isFinishing)
        assertFalse(Updater.installing)

        // Cleared so that only starts after the package-replaced broadcast are looked at.
        started.clear()
        val replacedAt = System.currentTimeMillis()
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        TestKiosk.idle(100)
        assertNotNull(startedUntil(MainActivity::class.java.name))
        // The alarm is picked out by its request code, 7002, among all scheduled alarms.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .single { shadowOf(it.operation).requestCode == 7002 }
        // The trigger time must fall 3.0–3.2 s after the broadcast; for example, with replacedAt
        // 10_000 it must be between 13_000 and 13_200, the 200 ms covering the broadcast and the
        // idle.
        assertTrue(alarm.triggerAtTime - replacedAt in 3_000L..3_200L)
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(MainActivity::class.java.name, shadowOf(notice.fullScreenIntent).savedIntent.component?.className)
        // The home screen is up again: the notice goes.
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(notice.fullScreenIntent).savedIntent).setup().pause()
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun pendingUserActionUnpinsAndConfirmsThenAFailureIsRecordedAndTheScreenCloses() {
        val (id, updatingIntent) = installFromHome(1002L)
        val updating = Robolectric.buildActivity(UpdatingActivity::class.java, updatingIntent).setup().get()
        val am = app.getSystemService(ActivityManager::class.java)
        // The task is pinned first so that the test can check that the pending-user-action status
        // leaves lock task mode.
        shadowOf(am).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_PINNED)
        started.clear()

        status(id, PackageInstaller.STATUS_PENDING_USER_ACTION) {
            putExtra(Intent.EXTRA_INTENT, Intent(PackageInstaller.ACTION_CONFIRM_INSTALL))
        }
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.lockTaskModeState)
        // The confirm intent must not have started yet at this point; startedUntil below then
        // waits for it.
        drain()
        assertTrue("the confirmation waits for the unpin", started.none { it.action == PackageInstaller.ACTION_CONFIRM_INSTALL })
        assertNotNull(startedUntil(PackageInstaller.ACTION_CONFIRM_INSTALL))
        assertFalse(updating.isFinishing)
        assertTrue(Updater.installing)

        // The status message must end the error text that CrashGuard queues.
        status(id, PackageInstaller.STATUS_FAILURE) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space left") }
        assertTrue(updating.isFinishing)
        assertFalse(Updater.installing)
        assertTrue(CrashGuard.queued(app).single()["error"].toString().let { it.startsWith("Update failed") && it.endsWith("no space left") })
    }

    @Test
    fun adoptSelfAsksForThePermissionThenStartsASessionOrShowsTheError() {
        TestKiosk.fresh()
        // A link marked tablet makes Cloud.isTablet true, which is awaited before
        // TableLockActivity is built.
        Cloud.db.collection("links").document(Cloud.signedInUid!!)
            .set(mapOf("companyId" to "c1", "tableId" to "t1", "tableName" to "Table 1", "tablet" to true))
        assertTrue(TestKiosk.until { Cloud.isTablet() })
        val screen = Robolectric.buildActivity(TableLockActivity::class.java).setup()
        val button = TestKiosk.views(screen.get().window.decorView).filterIsInstance<Button>().single { it.text == "Allow automatic updates" }
        // The step's state text is the third child of the button's parent.
        val state = (button.parent as ViewGroup).getChildAt(2) as TextView
        assertEquals("Not done yet", state.text)

        button.performClick()
        assertTrue(state.text.startsWith("Allow Dinely to install apps"))
        // Without the install permission, the click sends the owner to the unknown-sources
        // settings and opens no session.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        assertTrue(app.packageManager.packageInstaller.mySessions.isEmpty())

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val ownApk = File(app.applicationInfo.sourceDir)
        // The file is written only if sourceDir points at nothing, so that adoptSelf has an APK to
        // read.
        if (!ownApk.exists()) { ownApk.parentFile?.mkdirs(); ownApk.writeBytes(ByteArray(1024)) }
        button.performClick()
        assertTrue(state.text.startsWith("Android will ask now"))
        assertEquals(1, app.packageManager.packageInstaller.mySessions.size)

        // Pointing sourceDir at a missing file makes the error name that file.
        app.applicationInfo.sourceDir = File(ownApk.parentFile, "missing.apk").path
        button.performClick()
        assertTrue(state.text.contains("missing.apk"))

        // Adopted: the app is its own installer, and the step shows done when the screen returns.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, app.packageName, app.packageName)
        // Pausing and resuming makes the screen show the step's state again.
        screen.pause().resume()
        assertEquals("✓ Dinely updates itself", state.text)
    }

}
