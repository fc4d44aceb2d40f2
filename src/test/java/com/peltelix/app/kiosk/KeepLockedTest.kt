/*
 * Keeping the kiosk locked. On a device-owner table every resume locks the task with the
 * whitelist, no system features and HomeGate as HOME while the cloud is active, and releases both
 * when it is not. Outside device owner SoftLock.ensure's gates decide each resume's pin, and panel
 * swaps in the Pinned screens; HomeGate's three routes; KioskHome sets once until cleared;
 * BundledApkInstaller installs only as owner and only over an older version; ProvisioningActivity
 * answers its two actions; KioskLockdown hides the bars again.
 */
package com.peltelix.app.kiosk

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.IntentSender
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.os.Looper
import android.view.View
import com.peltelix.app.TestKiosk
import com.peltelix.app.TestKiosk.app
import com.peltelix.app.admin.KioskDeviceAdminReceiver
import com.peltelix.app.admin.ProvisioningActivity
import com.peltelix.app.cloud.Cloud
import com.peltelix.app.games.GameScanner
import com.peltelix.app.lock.SoftLock
import com.peltelix.app.lock.TableLockActivity
import com.peltelix.app.ui.AdminActivity
import com.peltelix.app.ui.HomeGate
import com.peltelix.app.ui.MainActivity
import com.peltelix.app.ui.MainViewModel
import com.peltelix.app.ui.MenuActivity
import com.peltelix.app.ui.MenuActivityPinned
import com.peltelix.app.ui.ScreenOffActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

/**
 * Each test starts from TestKiosk.fresh(); only the tests that call owner() run as device owner,
 * so the others go through the SoftLock path.
 */
@RunWith(RobolectricTestRunner::class)
class KeepLockedTest {

    /**
     * These are getters, not stored values, so each use looks the service or component up from app
     * at that moment rather than once when the test object is built.
     */
    private val dpm get() = app.getSystemService(DevicePolicyManager::class.java)
    private val admin get() = KioskDeviceAdminReceiver.getComponentName(app)
    private val am get() = app.getSystemService(ActivityManager::class.java)
    /**
     * The package that a locked device-owner table hides and that is shown again when the lock is
     * released.
     */
    private val store = "com.android.vending"

    /**
     * Makes the app's admin receiver the device owner in Robolectric's DevicePolicyManager, which
     * changes which lock path the code under test takes.
     */
    private fun owner() { shadowOf(dpm).setDeviceOwner(admin) }
    /**
     * Registers a package with a version, so there is something to hide and BundledApkInstaller
     * has a version to compare; the installer test depends on a second call for the same package
     * replacing the first one's version.
     */
    private fun install(pkg: String, version: Long = 1) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg; longVersionCode = version; applicationInfo = ApplicationInfo().apply { packageName = pkg } })
    /**
     * Reads the app's persistent preferred activities, which is where a HOME override shows up; an
     * empty list means no HOME is forced.
     */
    private fun homeGate(): List<ComponentName> = mutableListOf<ComponentName>()
        .also { shadowOf(app.packageManager).getPersistentPreferredActivities(mutableListOf(), it, app.packageName) }
    /**
     * Runs the activity through create, start and resume, so whatever it does on resume has
     * already happened when this returns.
     */
    private fun resume(cls: Class<out Activity>) = Robolectric.buildActivity(cls).setup().get()
    /**
     * Sets the lock task mode the shadow ActivityManager reports, so the code sees a pinned or
     * unpinned task without anything really being pinned.
     */
    private fun pinState(mode: Int) = shadowOf(am).setLockTaskModeState(mode)

    @Test
    fun deviceOwnerLocksWhileActiveAndReleasesWhenNot() {
        // The owner and the store package are set up before activate, so the first resume already
        // finds an owner and something to hide.
        TestKiosk.fresh(); owner(); install(store); TestKiosk.activate()
        // The controller is kept so the same screen can be paused and resumed after the cloud
        // state changes.
        val screen = Robolectric.buildActivity(ScreenOffActivity::class.java).setup()
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.lockTaskModeState)
        // The whitelist is the allowed games plus the app itself; comparing as sets ignores order
        // and repeats.
        assertEquals((GameScanner.ALLOWED_PACKAGES + app.packageName).toSet(), dpm.getLockTaskPackages(admin).toSet())
        // FEATURE_NONE means no system features are allowed inside the locked task.
        assertEquals(DevicePolicyManager.LOCK_TASK_FEATURE_NONE, dpm.getLockTaskFeatures(admin))
        assertEquals(listOf(ComponentName(app, HomeGate::class.java)), homeGate())
        assertTrue(dpm.isApplicationHidden(admin, store))
        // A swipe that brings the bars back gets them hidden again (KioskLockdown).
        screen.get().window.decorView.apply { systemUiVisibility = 0; dispatchSystemUiVisibilityChanged(0) }
        // The fullscreen flag is set again by the time the dispatch returns.
        assertTrue(screen.get().window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)

        // Changing the state alone releases nothing; the release happens on the next resume, hence
        // pause and resume.
        Cloud.state.value = Cloud.State.NOT_ACTIVE
        screen.pause().resume()
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.lockTaskModeState)
        assertEquals(emptyList<ComponentName>(), homeGate())
        assertFalse(dpm.isApplicationHidden(admin, store))
    }

    @Test
    fun softLockGatesEachResume() {
        // No device owner here, so only SoftLock decides whether a resume pins.
        TestKiosk.fresh(); TestKiosk.activate()
        // Soft lock has not been enabled yet, so this resume must not pin.
        resume(ScreenOffActivity::class.java)
        assertEquals("off", ActivityManager.LOCK_TASK_MODE_NONE, am.lockTaskModeState)
        // The task is reported as pinned while the cloud goes inactive, so enabling the soft lock
        // has to unpin it rather than keep it.
        pinState(ActivityManager.LOCK_TASK_MODE_LOCKED)
        Cloud.state.value = Cloud.State.NOT_ACTIVE
        SoftLock.enable(resume(ScreenOffActivity::class.java))
        assertEquals("cloud not active unpins", ActivityManager.LOCK_TASK_MODE_NONE, am.lockTaskModeState)

        TestKiosk.activate()
        // With a pin already reported, a resume leaves the mode at PINNED and does not switch it
        // to LOCKED.
        pinState(ActivityManager.LOCK_TASK_MODE_PINNED)
        resume(ScreenOffActivity::class.java)
        assertEquals("already pinned", ActivityManager.LOCK_TASK_MODE_PINNED, am.lockTaskModeState)
        pinState(ActivityManager.LOCK_TASK_MODE_NONE)
        // Staff leaving is recorded from the admin screen, and the resume right after it stays
        // unpinned.
        SoftLock.staffLeft(resume(AdminActivity::class.java))
        resume(ScreenOffActivity::class.java)
        assertEquals("staff away", ActivityManager.LOCK_TASK_MODE_NONE, am.lockTaskModeState)
        // Moves the recorded staff exit 11 minutes back so the staff-away window has passed;
        // commit writes at once, so the next resume reads the new time.
        app.getSharedPreferences("soft_lock", 0).edit().putLong("staff_out_at", System.currentTimeMillis() - 11 * 60_000L).commit()
        // Even with the window over, the admin and table-lock screens never pin.
        resume(AdminActivity::class.java); resume(TableLockActivity::class.java)
        assertEquals("admin screens", ActivityManager.LOCK_TASK_MODE_NONE, am.lockTaskModeState)
        resume(ScreenOffActivity::class.java)
        assertEquals("pins", ActivityManager.LOCK_TASK_MODE_LOCKED, am.lockTaskModeState)

        // Drops the pin right after a request was made; a resume within the same minute does not
        // ask again.
        pinState(ActivityManager.LOCK_TASK_MODE_NONE)
        resume(ScreenOffActivity::class.java)
        assertEquals("one request a minute", ActivityManager.LOCK_TASK_MODE_NONE, am.lockTaskModeState)
        // Moves the main looper's clock past the minute so the next resume may request the pin
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        val a = resume(ScreenOffActivity::class.java)
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.lockTaskModeState)

        // Unpinned, panel gives an intent for the class it was asked for; once pinned it swaps in
        // the Pinned variant.
        assertEquals(MenuActivity::class.java.name, SoftLock.panel(app, MenuActivity::class.java).component!!.className)
        pinState(ActivityManager.LOCK_TASK_MODE_PINNED)
        assertEquals(MenuActivityPinned::class.java.name, SoftLock.panel(app, MenuActivity::class.java).component!!.className)

        pinState(ActivityManager.LOCK_TASK_MODE_NONE)
        // The minute is passed again so the rate limit is not what keeps this ensure from pinning.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        owner()
        SoftLock.ensure(a)
        // As device owner, ensure leaves the task unpinned.
        assertEquals("device owner", ActivityManager.LOCK_TASK_MODE_NONE, am.lockTaskModeState)
    }

    @Test
    fun homeGateRoutesHome() {
        TestKiosk.fresh()
        // Each press builds a fresh HomeGate from a HOME intent, requires it to finish at once,
        // and returns what it started, or null if it started nothing.
        fun press(): Intent? {
            val g = Robolectric.buildActivity(HomeGate::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).create().get()
            assertTrue(g.isFinishing)
            return shadowOf(app).nextStartedActivity
        }
        // The manifest makes HomeGate the activity that answers HOME.
        assertEquals(HomeGate::class.java.name, app.packageManager.resolveActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)!!.activityInfo.name)
        val main = press()!!
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // The default route opens MainActivity with from_home set.
        assertTrue(main.getBooleanExtra("from_home", false))

        // The flag is set on a new MainViewModel, yet HomeGate sees it, so its value is held
        // outside that instance; it is set back to false further down so later presses don't see a
        // session.
        val vm = MainViewModel(app).apply { gameSessionActive = true }
        // A game session alone does not keep HOME from opening MainActivity.
        assertEquals("a game session, not pinned", MainActivity::class.java.name, press()!!.component!!.className)
        pinState(ActivityManager.LOCK_TASK_MODE_PINNED)
        // A game session while pinned leaves the game in front: HomeGate starts nothing.
        assertNull("a pinned game stays", press())
        vm.gameSessionActive = false

        // A second launcher with HOME and DEFAULT filters, for HomeGate to hand off to.
        val other = ComponentName("com.example.launcher", "com.example.launcher.Home")
        shadowOf(app.packageManager).addActivityIfNotPresent(other)
        shadowOf(app.packageManager).addIntentFilterForActivity(other, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT) })
        // Once staff have exited, HOME goes to the other launcher instead of the app.
        SoftLock.setStaffExited(app, true)
        assertEquals(other, press()!!.component)
    }

    @Test
    fun kioskHomeSetsOnceUntilCleared() {
        TestKiosk.fresh(); owner(); install(store)
        // Clear comes first, so the following set is not skipped.
        KioskHome.clear(app)
        KioskHome.set(app)
        assertEquals(listOf(ComponentName(app, HomeGate::class.java)), homeGate())
        // Undoes both effects behind KioskHome's back.
        dpm.clearPackagePersistentPreferredActivities(admin, app.packageName)
        dpm.setApplicationHidden(admin, store, false)
        // A second set does nothing: neither the HOME preference nor the hidden store comes back,
        // so set remembers it already ran.
        KioskHome.set(app)
        assertEquals(emptyList<ComponentName>(), homeGate())
        assertFalse(dpm.isApplicationHidden(admin, store))
        // Clearing resets that memory, so the next set applies both again.
        KioskHome.clear(app)
        KioskHome.set(app)
        assertEquals(listOf(ComponentName(app, HomeGate::class.java)), homeGate())
        assertTrue(dpm.isApplicationHidden(admin, store))
    }

    @Test
    fun bundledAppInstallsOnlyOverAnOlderOneAsOwner() {
        TestKiosk.fresh()
        val installer = app.packageManager.packageInstaller
        var installed = 0
        // Counts successful installs; the hook is static, so it is reset at the end of the test.
        BundledApkInstaller.onInstalled = { installed++ }
        fun gnubg(v: Long) = install("com.clavierhaus.gnubg", v)
        // Version 103 is older, but the app is not owner, so no session may be opened; idle gives
        // any background work time to finish.
        gnubg(103)
        BundledApkInstaller.installIfNeeded(app); TestKiosk.idle(300)
        assertTrue("not owner", installer.allSessions.isEmpty())
        // The assertion below calls 104 the bundled app's own version, so nothing is installed
        // over it.
        owner(); gnubg(104)
        BundledApkInstaller.installIfNeeded(app); TestKiosk.idle(300)
        assertTrue("same version", installer.allSessions.isEmpty())
        // Back to an older version, now as owner: this call must open an install session.
        gnubg(103)
        BundledApkInstaller.installIfNeeded(app)
        // Android's installer answers the committed session with its status. Robolectric's commit
        // also sends the receiver an intent with no status, and the receiver takes only its first:
        // the main looper stays still until both are queued.
        fun committed() = ReflectionHelpers.getField<Map<Int, PackageInstaller.Session>>(shadowOf(installer), "sessions").values
            .firstNotNullOfOrNull { ReflectionHelpers.getField<IntentSender?>(Shadow.extract(it), "statusReceiver") }
        // The install runs on another thread, so this polls real time for up to a minute until a
        // committed session holds a status receiver.
        val end = System.currentTimeMillis() + 60_000
        while (committed() == null && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(1, installer.allSessions.size)
        assertEquals("com.clavierhaus.gnubg", installer.allSessions[0].appPackageName)
        // Answers the committed session with STATUS_SUCCESS through its own receiver, as the
        // system installer would.
        committed()!!
            .sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
        // The success answer leads to exactly one onInstalled call.
        assertTrue(TestKiosk.until { installed == 1 })
        BundledApkInstaller.onInstalled = null
    }

    @Test
    fun provisioningAnswersItsTwoActions() {
        TestKiosk.fresh()
        // Each ask builds the activity with one action and requires it to finish right after
        // create.
        fun ask(action: String): Activity = Robolectric.buildActivity(ProvisioningActivity::class.java, Intent(action)).create().get().also { assertTrue(it.isFinishing) }
        for (action in listOf(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE, DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE))
            // The manifest routes both provisioning actions to ProvisioningActivity.
            assertEquals(ProvisioningActivity::class.java.name, app.packageManager.resolveActivity(Intent(action), 0)!!.activityInfo.name)
        val mode = ask(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE)
        assertEquals(Activity.RESULT_OK, shadowOf(mode).resultCode)
        // Asked for the provisioning mode, it answers fully managed device.
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
            shadowOf(mode).resultIntent.getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1))
        val check = ask(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE)
        assertEquals(Activity.RESULT_OK, shadowOf(check).resultCode)
        // Any other action is answered with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ask("com.example.OTHER")).resultCode)
    }
}
