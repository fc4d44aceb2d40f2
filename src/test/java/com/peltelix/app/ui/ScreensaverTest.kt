/*
 * Screensaver and screen off. The job: the owner saves the screensaver text and timeout on the
 * admin Settings tab; an idle home screen then opens ScreensaverActivity after that timeout, showing
 * the text, and a tap closes it; a timeout of 0 never opens it. Screen off: the admin Tools button opens
 * ScreenOffActivity, which dims the window and closes on its button or after two hours.
 */
package com.peltelix.app.ui

import android.app.Activity
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.peltelix.app.TestKiosk
import com.peltelix.app.sync.OwnerSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScreensaverTest {

    @Test
    fun idleHomeOpensTheOwnersScreensaverAndATapClosesIt() {
        TestKiosk.fresh()
        TestKiosk.activate()
        // The owner sets text and timeout on the admin Settings tab.
        val admin = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        TestKiosk.idle(300)
        click(admin, "Settings")
        TestKiosk.field(admin, "Screensaver text").setText("Happy hour at six")
        TestKiosk.field(admin, "Screensaver after (minutes idle)").setText("2")
        click(admin, "Save settings")
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestKiosk.idle(500)
        started(home)
        wait(Duration.ofSeconds(110))
        assertFalse(ScreensaverActivity::class.java.name in started(home))
        // A touch starts the count again.
        home.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        wait(Duration.ofSeconds(110))
        assertFalse(ScreensaverActivity::class.java.name in started(home))
        wait(Duration.ofSeconds(15))
        assertEquals(listOf(ScreensaverActivity::class.java.name), started(home))

        val saver = Robolectric.buildActivity(ScreensaverActivity::class.java).setup().get()
        assertTrue("Happy hour at six" in shown(saver))
        (saver.window.decorView.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0).performClick()
        assertTrue(saver.isFinishing)

        // 0 minutes: never.
        OwnerSettings.save(TestKiosk.app, mapOf(OwnerSettings.K_SS_TIMEOUT to 0))
        home.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        wait(Duration.ofMinutes(30))
        assertFalse(ScreensaverActivity::class.java.name in started(home))
    }

    @Test
    fun screenOffFromAdminDimsUntilItsButtonOrTwoHours() {
        TestKiosk.fresh()
        val admin = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        TestKiosk.idle(300)
        click(admin, "Tools")
        click(admin, "Screen off")
        val intent = shadowOf(admin).nextStartedActivity
        assertEquals(ScreenOffActivity::class.java.name, intent.component!!.className)
        val off = Robolectric.buildActivity(ScreenOffActivity::class.java, intent).setup().get()
        assertEquals(0.01f, off.window.attributes.screenBrightness, 0.001f)
        click(off, "☀ Screen on")
        assertTrue(off.isFinishing)

        val left = Robolectric.buildActivity(ScreenOffActivity::class.java).setup().get()
        wait(Duration.ofMinutes(119))
        assertFalse(left.isFinishing)
        wait(Duration.ofMinutes(2))
        assertTrue(left.isFinishing)
    }

    private fun wait(d: Duration) = shadowOf(Looper.getMainLooper()).idleFor(d)

    /** Names of the activities [a] started since the last call. */
    private fun started(a: Activity): List<String> =
        generateSequence { shadowOf(a).nextStartedActivity }.map { it.component!!.className }.toList()


    private fun shown(a: Activity) = TestKiosk.views(a.window.decorView).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

    private fun click(a: Activity, text: String) {
        TestKiosk.views(a.window.decorView).first { it is TextView && it.isShown && it.text.toString() == text }.performClick()
        TestKiosk.idle(700)
    }
}
