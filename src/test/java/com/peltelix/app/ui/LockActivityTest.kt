/*
 * The launcher intent reaches the lock screen with a pairing code and its QR, and the
 * lock renders each cloud state (redrawn as the table's name and language change), the unreachable notice and the admin gesture, hands over to the
 * home screen when the test sets the table ACTIVE, and the home screen goes back to the lock when
 * the state leaves ACTIVE.
 */
package com.peltelix.app.ui

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.Timestamp
import com.peltelix.app.TestKiosk
import com.peltelix.app.cloud.Cloud
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Date

// instrumented so that the lock's System.currentTimeMillis follows Robolectric's clock
@Config(instrumentedPackages = ["com.peltelix.app.ui"])
@RunWith(RobolectricTestRunner::class)
class LockActivityTest {

    private fun started(): String? {
        var last: String? = null
        while (true) last = (shadowOf(TestKiosk.app).nextStartedActivity ?: return last).component?.className
    }

    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    private fun lock(): LockActivity = Robolectric.buildActivity(LockActivity::class.java).setup().get()

    private fun screen(a: LockActivity) = texts(a.window.decorView)

    @Test
    fun launcherIntentShowsPairingCodeAndQr() {
        TestKiosk.fresh()
        val app = TestKiosk.app
        val main = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        assertTrue(main.get().isFinishing || started() == LockActivity::class.java.name)
        val lock = lock()
        assertTrue(TestKiosk.until { Cloud.pairCode.value != null })
        TestKiosk.idle(200)
        assertTrue(screen(lock).toString(), screen(lock).any { Regex("[A-Z2-9]{3}-[A-Z2-9]{3}").matches(it) })
        val qr = (lock.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(1) as ImageView
        assertTrue(qr.isShown)
        assertNotNull((qr.drawable as BitmapDrawable).bitmap)
    }

    @Test
    fun rendersEachStateAndHandsOverWhenActive() {
        TestKiosk.fresh(online = false)
        val lock = lock()
        TestKiosk.idle(200)
        assertEquals(Cloud.State.OFFLINE_UNPAIRED, Cloud.state.value)
        assertTrue(screen(lock).containsAll(listOf("Connect to the internet", "Wi-Fi settings")))

        Cloud.state.value = Cloud.State.STARTING
        TestKiosk.idle(200)
        assertTrue(screen(lock).contains("Starting…"))

        TestKiosk.online()
        Cloud.signIn()
        assertTrue(TestKiosk.until { Cloud.pairCode.value != null })
        TestKiosk.idle(200)
        assertTrue(screen(lock).contains("Step 1 of 2: Pair this table"))

        // the dashboard links the table: paired, not active
        val link = Cloud.db.collection("links").document(Cloud.auth.currentUser!!.uid)
        link.set(mapOf("companyId" to "c1", "tableId" to "t1", "tableName" to "Table 7"))
        assertTrue(TestKiosk.until { Cloud.state.value == Cloud.State.NOT_ACTIVE })
        TestKiosk.idle(200)
        assertTrue(screen(lock).contains("✓ Step 1 done: table paired"))
        assertTrue(screen(lock).any { "\"Table 7\"" in it })
        // the dashboard renames the table and sets the company's language: the page follows
        val company = Cloud.db.collection("companies").document("c1")
        link.set(mapOf("companyId" to "c1", "tableId" to "t1", "tableName" to "Table 8"))
        company.set(mapOf("lang" to "de"))
        assertTrue(TestKiosk.until { screen(lock).contains("✓ Schritt 1 erledigt: Tisch gekoppelt") && screen(lock).any { "„Table 8“" in it } })
        company.set(mapOf("lang" to "en"))
        TestKiosk.idle(200)
        // a linked table waiting for the cloud for over 30 s: the unreachable notice
        Cloud.state.value = Cloud.State.STARTING
        TestKiosk.idle(40_000)
        assertTrue(screen(lock).contains("Can't reach Fernloft servers"))

        // an activation time that has passed
        link.set(mapOf("companyId" to "c1", "tableId" to "t1", "tableName" to "Table 7",
            "activeUntil" to Timestamp(Date(System.currentTimeMillis() - 60_000))))
        assertTrue(TestKiosk.until { Cloud.state.value == Cloud.State.EXPIRED })
        TestKiosk.idle(200)
        assertTrue(screen(lock).contains("Subscription ended"))

        // five taps on the logo open the admin screen
        started()
        val logo = (lock.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup)
            .let { (it.getChildAt(0) as ViewGroup).getChildAt(0) }
        repeat(5) { logo.performClick() }
        assertEquals(AdminActivity::class.java.name, started())

        // activation is the dashboard's: the test sets it
        TestKiosk.activate()
        TestKiosk.idle(200)
        assertTrue(lock.isFinishing)
        assertEquals(MainActivity::class.java.name, started())
        Robolectric.buildActivity(MainActivity::class.java).setup()
        TestKiosk.idle(500)
        started()
        Cloud.state.value = Cloud.State.EXPIRED
        TestKiosk.idle(500)
        assertEquals(LockActivity::class.java.name, started())
    }
}
