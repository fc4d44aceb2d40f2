/*
 * Buying play time in simulation (the default while payments/nayax_test_mode is unset): a
 * TimeUpActivity tile credits its tier as TOPUP_CARD, a tap on another tile while that charge is in
 * flight is ignored, and the balance observer resumes the game named by EXTRA_GAME_PACKAGE. The
 * exits: home after a top-up without a game, "leave game", the two-minute countdown (home, or back
 * to the game when opened early) and its wait while the food menu is open.
 */
package com.peltelix.app.ui

import android.app.Activity
import android.os.Looper
import com.peltelix.app.TestKiosk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TimeUpActivityTest {

    private val app get() = TestKiosk.app

    @After fun menuClosed() { FoodBonus.menuOpen = false }

    @Test fun tileCreditsItsTierOnceAndResumesTheGame() {
        PayScreen.table()
        val screen = PayScreen.open(pkg = "com.example.game")
        PayScreen.tapTile(screen, 900)
        PayScreen.tapTile(screen, 500)     // another tile while the first charge is in flight
        assertTrue(TestKiosk.until { screen.isFinishing })
        assertEquals(listOf("TOPUP_CARD 900 1200"), PayScreen.topUps())
        assertEquals(1200L, PayScreen.balance())
        TestKiosk.idle(4_000)
        assertEquals("com.example.game", setGame())
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test fun exitsGoHomeOrBackToTheGame() {
        PayScreen.table()
        // A top-up without a game to return to goes home.
        var screen = PayScreen.open()
        PayScreen.tapTile(screen, 500)
        assertTrue(TestKiosk.until { screen.isFinishing })
        assertHome(screen)

        screen = PayScreen.open(pkg = "com.example.game")
        PayScreen.click(screen, L.t("←  LEAVE GAME"))
        assertHome(screen)

        // The countdown waits while the food menu is open, then goes home, or back to the game
        // when the screen was opened early.
        screen = PayScreen.open()
        val early = PayScreen.open(pkg = "com.example.game", early = true)
        FoodBonus.menuOpen = true
        clock(121)
        assertFalse(screen.isFinishing || early.isFinishing)
        FoodBonus.menuOpen = false
        clock(121)
        assertHome(screen)
        assertTrue(early.isFinishing)
        assertEquals(null, shadowOf(app).nextStartedActivity)
        clock(4)
        assertEquals("com.example.game", setGame())
    }

    private fun clock(s: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))

    private fun setGame() = shadowOf(app).broadcastIntents.last { it.action == "com.peltelix.SET_GAME" }.getStringExtra("package")

    private fun assertHome(screen: Activity) {
        assertTrue(screen.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
    }
}
