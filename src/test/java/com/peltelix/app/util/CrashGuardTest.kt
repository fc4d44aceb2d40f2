/*
 * Crash reporting: a crash through the handler KioskApplication installs and a recorded
 * problem are queued, kept as the pending crash, uploaded by Cloud's heartbeat into
 * devices/{uid}/crashes one after another and dequeued. Then the rules: the crash-loop limit (a
 * third crash within 5 minutes schedules no relaunch, older ones don't count), the queue's cap of
 * 20 and dequeue by local id, and checkUnexpectedStop's first-run baseline, clean-exit rule and
 * the notice that shows once.
 */
package com.peltelix.app.util

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.ApplicationExitInfo
import com.peltelix.app.TestKiosk
import com.peltelix.app.TestKiosk.app
import com.peltelix.app.cloud.Cloud
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowSystemClock
import java.security.Permission
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CrashGuardTest {

    /** Lets the installed handler run as on a real crash; its final exitProcess is stopped here. */
    @Suppress("DEPRECATION")
    private fun crash(e: Throwable) {
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkPermission(perm: Permission, context: Any?) {}
            override fun checkExit(status: Int) { throw SecurityException("exit $status") }
        })
        try { Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), e) }
        catch (_: SecurityException) {}
        finally { System.setSecurityManager(null) }
        ShadowSystemClock.advanceBy(Duration.ofMillis(5))
    }

    /** Takes the crash relaunch alarms scheduled so far. */
    private fun relaunches(): Int {
        val am = app.getSystemService(AlarmManager::class.java)
        val mine = shadowOf(am).scheduledAlarms.filter { shadowOf(it.operation).requestCode == 7001 }
        mine.forEach { am.cancel(it.operation) }
        return mine.size
    }

    private fun errors() = CrashGuard.queued(app).map { it["error"].toString() }

    @Test
    fun crashesAndProblemsAreQueuedThenUploadedAndDequeued() {
        TestKiosk.fresh()
        val uid = Cloud.signedInUid!!
        crash(IllegalStateException("boom"))
        CrashGuard.record(app, "Printer offline")
        assertEquals(listOf("java.lang.IllegalStateException: boom", "Printer offline"), errors())
        assertEquals("Printer offline", CrashGuard.pending(app, "1.0")!!["error"])
        assertEquals(1, relaunches())

        Cloud.beat()
        assertTrue(TestKiosk.until { CrashGuard.queued(app).isEmpty() })
        val sent = Cloud.db.collection("devices").document(uid).collection("crashes").get().result.documents
        assertEquals(listOf("crash", "problem"), sent.sortedBy { it.id.toLong() }.map { it.getString("kind") })
        assertEquals("java.lang.IllegalStateException: boom", sent.first { it.getString("kind") == "crash" }.getString("error"))
        assertNull(CrashGuard.pending(app, "1.0"))
    }

    @Test
    fun aThirdCrashWithinFiveMinutesIsNotRelaunched() {
        TestKiosk.fresh()
        val now = System.currentTimeMillis()
        // Two crashes of an earlier run, more than five minutes ago, no longer count.
        app.getSharedPreferences("crash_guard", 0).edit().putString("recent", "${now - 400_000},${now - 301_000}").commit()
        crash(RuntimeException("one"))
        assertEquals(1, relaunches())
        crash(RuntimeException("two"))
        assertEquals(1, relaunches())
        crash(RuntimeException("three"))
        assertEquals(0, relaunches())
        assertEquals(3, errors().size)
    }

    @Test
    fun theQueueKeepsTheNewestTwentyAndDequeueDropsOne() {
        TestKiosk.fresh()
        repeat(25) { CrashGuard.record(app, "problem $it"); ShadowSystemClock.advanceBy(Duration.ofMillis(5)) }
        val queued = CrashGuard.queued(app)
        assertEquals((5..24).map { "problem $it" }, errors())
        CrashGuard.dequeue(app, queued[3]["localId"] as Long)
        assertEquals((5..24).map { "problem $it" } - "problem 8", errors())
    }

    @Test
    fun androidExitsAreReportedAfterTheFirstRunUnlessTheExitWasClean() {
        TestKiosk.fresh()
        val am = shadowOf(app.getSystemService(ActivityManager::class.java))
        val now = System.currentTimeMillis()
        fun exit(reason: Int, at: Long) = am.addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
            .setProcessName(app.packageName).setReason(reason).setTimestamp(at).setDescription("test").build())
        // A first run: the exit history has never been read, so what is in it only sets the baseline.
        app.getSharedPreferences("crash_guard", 0).edit().clear().commit()
        exit(ApplicationExitInfo.REASON_LOW_MEMORY, now - 60_000)
        CrashGuard.checkUnexpectedStop(app)
        assertEquals(emptyList<String>(), errors())
        assertFalse(CrashGuard.takeBackNotice(app))

        exit(ApplicationExitInfo.REASON_LOW_MEMORY, now + 20_000)
        CrashGuard.markCleanExit(app)
        exit(ApplicationExitInfo.REASON_USER_REQUESTED, now + 40_000)
        CrashGuard.checkUnexpectedStop(app)
        assertEquals(listOf("Android closed OakMenu: low memory (reason 3): test"), errors())
        assertTrue(CrashGuard.takeBackNotice(app))
        assertFalse(CrashGuard.takeBackNotice(app))

        // The clean-exit mark held for one start only.
        exit(ApplicationExitInfo.REASON_USER_REQUESTED, now + 60_000)
        CrashGuard.checkUnexpectedStop(app)
        assertEquals("OakMenu was force-stopped (reason 10): test", errors().last())
        assertTrue(CrashGuard.takeBackNotice(app))
    }
}
