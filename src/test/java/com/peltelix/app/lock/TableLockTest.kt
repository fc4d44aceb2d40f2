/*
 * Locking the table from the admin screen's TableLockActivity. The pairing guide runs
 * TableLockSetup through OakAdb to Done; each of its failure paths ends in its Problem (the port
 * row's Connect retries); Cancel resets and an owner device shows Done; a tablet gets the soft-lock
 * checklist whose Lock now pins through the relaunched home; OakAdb reuses its stored key pair.
 * The test plays the device: Wireless debugging's DNS-SD adverts through Robolectric's NsdManager
 * and the adb daemon on a loopback ServerSocket it listens on.
 */
package com.peltelix.app.lock

import android.app.ActivityManager
import android.app.NotificationManager
import android.app.RemoteInput
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.peltelix.app.TestKiosk
import com.peltelix.app.TestKiosk.app
import com.peltelix.app.admin.KioskDeviceAdminReceiver
import com.peltelix.app.cloud.Cloud
import com.peltelix.app.lock.TableLockSetup.Problem
import com.peltelix.app.lock.TableLockSetup.Step
import com.peltelix.app.ui.MainActivity
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * JUnit builds a new instance for each test, so each test gets its own two daemons on fresh
 * loopback ports.
 */
@RunWith(RobolectricTestRunner::class)
class TableLockTest {

    /** The device's adb daemon on a loopback port: records each line sent and answers it. */
    private class Adbd(val answer: (String) -> String) {
        /**
         * Port 0 lets the system choose a free port; binding to loopback keeps the daemon local to
         * this machine.
         */
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val port get() = server.localPort
        /**
         * The accept thread adds lines while the test reads them, hence a thread-safe list.
         */
        val lines = CopyOnWriteArrayList<String>()
        init {
            // A daemon thread, so a daemon still blocked in accept does not keep the test JVM
            // alive.
            thread(isDaemon = true) {
                while (true) {
                    // Accept throws once the server socket is closed, which ends the loop.
                    val s = runCatching { server.accept() }.getOrNull() ?: break
                    // Each connection carries one line and gets one answer; a connection that
                    // closes before sending a line is dropped without being recorded.
                    s.use { val l = it.getInputStream().bufferedReader().readLine() ?: return@use
                        lines += l; it.getOutputStream().write((answer(l) + "\n").toByteArray()) }
                }
            }
        }
    }

    /** OakAdb's key and the sockets work on other threads: on a busy machine that can take seconds. */
    private val LONG = 300_000L
    /**
     * The pairing daemon accepts only code 482913; any other code gets FAIL, which the failure
     * test uses for PAIR_FAILED.
     */
    private val pairing = Adbd { if (it == "pair:482913") "OK" else "FAIL" }
    /**
     * Kept in a var so a test can change what the dpm command returns, and with it the Problem the
     * setup reports.
     */
    private var dpmOut = "Success: Device owner set to package com.peltelix.app"
    /**
     * Only dpm commands get dpmOut; every other command, such as the settings one, gets an empty
     * answer.
     */
    private val adbd = Adbd { if (it.startsWith("shell:dpm")) dpmOut else "" }
    /**
     * The exact device-owner command the setup has to send first.
     */
    private val owner = "shell:dpm set-device-owner com.peltelix.app/.admin.KioskDeviceAdminReceiver"

    /**
     * Adds or removes the Wi-Fi transport on the active network's capabilities, which is what the
     * NO_WIFI check depends on.
     */
    private fun wifi(on: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = shadowOf(cm.getNetworkCapabilities(cm.activeNetwork))
        if (on) caps.addTransportType(NetworkCapabilities.TRANSPORT_WIFI) else caps.removeTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    }

    /** Types the code into the notification's reply field, as staff do. */
    private fun typeCode(code: String) {
        // The single notification with an action is the code prompt; single fails if there is none
        // or more than one.
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single { it.actions?.isNotEmpty() == true }
        val action = n.actions.single()
        val fill = Intent()
        // Puts the code into the action's remote input results, as typing a reply into the
        // notification does.
        RemoteInput.addResultsToIntent(action.remoteInputs, fill, Bundle().apply { putCharSequence(action.remoteInputs[0].resultKey, code) })
        // Sends the action's PendingIntent with those results; the idle lets its handler run.
        action.actionIntent.send(app, 0, fill)
        TestKiosk.idle(100)
    }

    /** Wireless debugging's advert of [type]: this machine's [port], or discovery fails (null). */
    private fun advertise(type: String, port: Int?) {
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        // Discovery starts on another thread, so this waits until a listener for the type is
        // registered and uses the most recent one.
        assertTrue(TestKiosk.until(LONG) { nsd.getDiscoveryListeners(type).orEmpty().isNotEmpty() })
        val l = nsd.getDiscoveryListeners(type).orEmpty().last()
        // A null port makes discovery fail to start instead of finding the service.
        if (port == null) { l.onStartDiscoveryFailed(type, 0); return }
        val info = NsdServiceInfo().apply { serviceName = "adb-table"; serviceType = type }
        // Reports the service found, waits for the code to ask for it to be resolved, then
        // resolves it to loopback and the daemon's port.
        l.onServiceFound(info)
        assertTrue(TestKiosk.until(LONG) { nsd.getResolveListeners(info).orEmpty().isNotEmpty() })
        nsd.getResolveListeners(info).orEmpty().last().onServiceResolved(NsdServiceInfo().apply {
            serviceName = "adb-table"; serviceType = type; host = InetAddress.getLoopbackAddress(); this.port = port })
    }

    /**
     * Buttons are TextViews too, so their labels are included along with plain text.
     */
    private fun texts(a: android.app.Activity) = TestKiosk.views(a.window.decorView).filter { it.isShown && it is TextView }.map { (it as TextView).text.toString() }
    private fun click(a: android.app.Activity, label: String) {
        // Idling first lets the screen show the newest step before the button is looked up;
        // performClick returns true only when a click listener ran.
        TestKiosk.idle(100)
        assertTrue(TestKiosk.views(a.window.decorView).first { it is Button && it.text == label && it.isShown }.performClick())
        TestKiosk.idle(100)
    }
    /** The screen as the admin screen opens it; the step starts Idle as in a new process. */
    private fun screen() = TableLockSetup.cancel(app).let { Robolectric.buildActivity(TableLockActivity::class.java).setup().get() }
    /**
     * The failure message shows the step reached, not just false.
     */
    private fun endsIn(s: Step) = assertTrue("${TableLockSetup.step.value}", TestKiosk.until(LONG) { TableLockSetup.step.value == s })

    @Test
    fun pairingGuideLocksTheTable() {
        TestKiosk.fresh(); wifi(true)
        val a = screen()
        // Start moves to Waiting and opens the developer settings, where staff turn on Wireless
        // debugging.
        click(a, "Start")
        assertEquals(Step.Waiting, TableLockSetup.step.value)
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // The code is typed before either advert appears, matching the order the setup waits in.
        typeCode("482913")
        advertise("_adb-tls-pairing._tcp", pairing.port)
        advertise("_adb-tls-connect._tcp", adbd.port)
        endsIn(Step.Done)
        // The pairing daemon received the typed code exactly once.
        assertEquals(listOf("pair:482913"), pairing.lines)
        // After pairing, the daemon received the device-owner command and then the command that
        // turns wireless adb back off.
        assertEquals(listOf(owner, "shell:settings put global adb_wifi_enabled 0"), adbd.lines)
        TestKiosk.idle(200)
        assertTrue(texts(a).containsAll(listOf("✓ This table is locked", "Back to Dinely")))
    }

    @Test
    fun eachFailureEndsInItsProblem() {
        // Without Wi-Fi, Start fails with NO_WIFI at once, before any discovery.
        TestKiosk.fresh(); wifi(false)
        val a = screen()
        click(a, "Start")
        assertEquals(Step.Failed(Problem.NO_WIFI), TableLockSetup.step.value)
        assertTrue(texts(a).contains("That didn't work"))
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
        // SDK 29 makes begin fail with OLD_ANDROID; the finally puts 35 back even if begin throws,
        // so later code does not run as SDK 29.
        try { TableLockSetup.begin(app) } finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35) }
        assertEquals(Step.Failed(Problem.OLD_ANDROID), TableLockSetup.step.value)

        wifi(true)
        click(a, "Try again"); typeCode("482913")
        // The pairing advert's discovery fails to start, which ends in NO_PAIR_SERVICE.
        advertise("_adb-tls-pairing._tcp", null)
        endsIn(Step.Failed(Problem.NO_PAIR_SERVICE))
        // A wrong code is answered FAIL by the pairing daemon: PAIR_FAILED.
        click(a, "Try again"); typeCode("111111")
        advertise("_adb-tls-pairing._tcp", pairing.port)
        endsIn(Step.Failed(Problem.PAIR_FAILED))
        click(a, "Try again"); typeCode("482913")
        advertise("_adb-tls-pairing._tcp", pairing.port)
        // Pairing succeeds but finding the connect service fails: CONNECT_FAILED, with a Connect
        // row for typing the port by hand.
        advertise("_adb-tls-connect._tcp", null)
        endsIn(Step.Failed(Problem.CONNECT_FAILED))
        TestKiosk.idle(200)
        assertTrue(texts(a).contains("Connect"))

        // The port row retries with the typed port: nothing listens on a closed one, the daemon does.
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).run { close(); localPort }
        val port = TestKiosk.views(a.window.decorView).single { it is EditText } as EditText
        port.setText("$closed"); click(a, "Connect")
        // The step is already Failed(CONNECT_FAILED) before the retry, so the wait is for a
        // non-empty detail, which only the failed connection sets.
        assertTrue(TestKiosk.until(LONG) { (TableLockSetup.step.value as? Step.Failed)?.detail?.isNotEmpty() == true })
        assertEquals(Problem.CONNECT_FAILED, (TableLockSetup.step.value as Step.Failed).problem)
        // The spaces around the port are accepted, since the step still ends in Done.
        port.setText(" ${adbd.port} "); click(a, "Connect")
        endsIn(Step.Done)

        // What Android answers decides the problem.
        for ((out, p) in listOf("Not allowed: there are already some accounts on the device" to Problem.ACCOUNTS,
                "Not allowed: there are already several users on the device" to Problem.USERS,
                "Error: Unknown admin" to Problem.OTHER)) {
            // Each dpm answer becomes the Problem paired with it, and the answer itself becomes
            // the detail.
            dpmOut = out
            TableLockSetup.connectWithPort(app, adbd.port)
            endsIn(Step.Failed(p, out))
        }
        // The first two lines are the owner and settings commands from the successful Connect; a
        // failed dpm run never sends the settings command.
        assertFalse(adbd.lines.drop(2).any { it.startsWith("shell:settings") })
    }

    @Test
    fun cancelResetsAndAnOwnerIsDone() {
        TestKiosk.fresh(); wifi(true)
        val a = screen()
        click(a, "Start")
        // Cancel returns to Idle, removes the code prompt and closes the screen.
        click(a, "Cancel")
        assertEquals(Step.Idle, TableLockSetup.step.value)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.none { it.actions?.isNotEmpty() == true })
        assertTrue(a.isFinishing)

        // With the app already device owner, a new screen shows the locked state at once.
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(KioskDeviceAdminReceiver.getComponentName(app))
        val b = Robolectric.buildActivity(TableLockActivity::class.java).setup().get()
        TestKiosk.idle(200)
        assertTrue(texts(b).contains("✓ This table is locked"))
    }

    @Test
    fun tabletGetsTheSoftLockChecklist() {
        TestKiosk.fresh()
        // A link marked as a tablet; the cloud must report it both inactive and a tablet before
        // the screen is opened.
        Cloud.db.collection("links").document(Cloud.auth.currentUser!!.uid)
            .set(mapOf("companyId" to "c1", "tableId" to "t1", "tableName" to "Bar", "tablet" to true))
        assertTrue(TestKiosk.until { Cloud.state.value == Cloud.State.NOT_ACTIVE && Cloud.isTablet() })
        val a = screen()
        val shown = texts(a)
        assertTrue(shown.contains("Lock this tablet"))
        assertTrue(shown.contains("This tablet isn't active yet. The lock starts once it's activated in the dashboard."))
        // A checklist row's status is shown two text views after its title.
        assertEquals("Not done yet", shown[shown.indexOf("2.  Let Dinely update itself") + 2])

        TestKiosk.activate()
        // Once the tablet is active, Lock now turns the soft lock on and closes the screen.
        click(a, "Lock now")
        assertTrue(SoftLock.isOn(app) && a.isFinishing)
        // The home the screen relaunches is MainActivity; resuming it with that intent is what
        // pins the task.
        val home = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        Robolectric.buildActivity(MainActivity::class.java, home).setup()
        TestKiosk.idle(200)
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, app.getSystemService(ActivityManager::class.java).lockTaskModeState)
    }

    @Test
    fun oakAdbReusesItsStoredKey() {
        // instance is reached by reflection; setting it to null drops the singleton so get builds
        // it again and reads the key files.
        val field = OakAdb::class.java.getDeclaredField("instance").apply { isAccessible = true }
        fun build() { field.set(null, null); OakAdb.get(app) }
        val key = File(app.filesDir, "adb_key.pk8"); val cert = File(app.filesDir, "adb_cert.der")
        // Deleting both files makes the first build create a new key pair.
        key.delete(); cert.delete()
        build()
        val first = key.readBytes() to cert.readBytes()
        build()
        // A second build with both files present keeps the same bytes.
        assertTrue(first.first.contentEquals(key.readBytes()) && first.second.contentEquals(cert.readBytes()))
        // With only the certificate gone, the next build writes a new key as well.
        cert.delete()
        build()
        assertFalse(first.first.contentEquals(key.readBytes()))
    }
}
