/*
 * The rules a game session rests on: AgeCheck's gate (18+ games ask every time, No opens nothing,
 * age-checked food asks once, a finishing screen opens nothing); MainViewModel.logSessionEnd's
 * 2-second floor and its single log; the clock at zero (the overlay stops, one time-up for the
 * game, the balance stays at zero) and an ended session's clock taking nothing;
 * the restart chip, which only the foreground web game may show.
 */
package com.peltelix.app.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import com.peltelix.app.TestKiosk
import com.peltelix.app.cloud.Cloud
import com.peltelix.app.credit.CreditRepository
import com.peltelix.app.games.WebGameActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class SessionRulesTest {

    private val app get() = TestKiosk.app

    private val repo by lazy { CreditRepository(app) }

    private fun balance() = runBlocking { repo.getBalanceSeconds() }
    private fun sessions() = runBlocking { repo.recentSessions() }

    /** A view model whose session for [pkg] has started (game launched, 3 s passed). */
    private fun session(pkg: String, seconds: Long): MainViewModel {
        runBlocking { repo.ensureInitialised(); repo.setBalanceSeconds(seconds) }
        val vm = MainViewModel(app)
        vm.selectGame(pkg)
        assertTrue(TestKiosk.until { shadowOf(app).peekNextStartedService() != null })
        return vm
    }

    @Test
    fun ageCheckGatesAdultGamesAndCheckedFood() {
        TestKiosk.fresh()
        AgeCheck.reset()
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        fun dialog() = ShadowAlertDialog.getLatestAlertDialog()
        fun answer(button: Int) { dialog().getButton(button).performClick(); TestKiosk.idle(10) }
        var opened = 0
        AgeCheck.gateGame(a, "internal.uno") { opened++ }
        assertEquals(1, opened)
        assertNull(dialog())
        AgeCheck.gateGame(a, "internal.poker") { opened++ }
        answer(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(1, opened)
        AgeCheck.gateGame(a, "internal.poker") { opened++ }
        val yes = dialog()
        answer(AlertDialog.BUTTON_POSITIVE)
        assertEquals(2, opened)
        // A game asks every time.
        AgeCheck.gateGame(a, "internal.poker") { opened++ }
        assertNotSame(yes, dialog())

        // Age-checked food asks once; the yes holds for the next item; other items pass at once.
        Cloud.prefs().edit().putStringSet("age_check", setOf("beer")).commit()
        var added = 0
        AgeCheck.gate(a, "chips") { added++ }
        AgeCheck.gate(a, "beer") { added++ }
        assertEquals(1, added)
        answer(AlertDialog.BUTTON_POSITIVE)
        val last = dialog()
        AgeCheck.gate(a, "beer") { added++ }
        assertEquals(3, added)

        // A finishing screen asks nothing and opens nothing.
        a.finish()
        AgeCheck.gateGame(a, "internal.poker") { opened++ }
        assertTrue(last === dialog())
        assertEquals(2, opened)
        AgeCheck.reset()
    }

    @Test
    fun sessionUnderTwoSecondsIsNotLoggedAndIsLoggedOnce() {
        TestKiosk.fresh()
        val vm = session("internal.chess", 500)
        // A session's length is wall-clock time.
        Thread.sleep(1000)
        vm.logSessionEnd()
        TestKiosk.idle(300)
        assertTrue(sessions().isEmpty())
        Thread.sleep(1000)
        vm.logSessionEnd()
        assertTrue(TestKiosk.until { sessions().isNotEmpty() })
        TestKiosk.idle(100)
        vm.logSessionEnd()
        TestKiosk.idle(300)
        val s = sessions().single()
        assertEquals("internal.chess", s.gamePackage)
        assertTrue(s.durationSeconds in 2L..3L)
    }

    @Test
    fun clockTimesUpOnceAtZeroAndStopsWithTheSession() {
        TestKiosk.fresh()
        val vm = session("internal.chess", 2)
        val sh = shadowOf(app)
        while (sh.nextStartedActivity != null) Unit
        TimerController.start(app)
        assertTrue(TestKiosk.until(3000) { sh.peekNextStartedActivity() != null })
        val timeUp = sh.nextStartedActivity
        assertEquals(TimeUpActivity::class.java.name, timeUp.component!!.className)
        assertEquals("internal.chess", timeUp.getStringExtra("game_package"))
        assertEquals(OverlayService::class.java.name, sh.nextStoppedService.component!!.className)
        // No second time-up and no debt while the top-up screen is up.
        TestKiosk.idle(3000)
        assertNull(sh.nextStartedActivity)
        assertEquals(0L, balance())

        // An ended session stops the tick: time added later is not taken.
        vm.clearActiveGame()
        runBlocking { repo.setBalanceSeconds(30) }
        vm.startTimer()
        TestKiosk.idle(3000)
        assertEquals(30L, balance())
    }

    @Test
    fun onlyTheForegroundWebGameShowsTheRestartChip() {
        TestKiosk.fresh()
        val svc = Robolectric.buildService(OverlayService::class.java).create().get()
        val chip = Shadow.extract<ShadowWindowManagerImpl>(svc.getSystemService(WindowManager::class.java))
            .views.filterIsInstance<LinearLayout>().single().getChildAt(3)
        fun game(slug: String) = Robolectric.buildActivity(WebGameActivity::class.java,
            Intent(app, WebGameActivity::class.java).putExtra(WebGameActivity.EXTRA_GAME_SLUG, slug)).setup()
        fun bridge(a: WebGameActivity) = shadowOf(a.findViewById<android.view.ViewGroup>(android.R.id.content)
            .getChildAt(0) as android.webkit.WebView).getJavascriptInterface("OakGame") as WebGameActivity.GameBridge

        val back = game("html.uno")
        back.pause()
        val front = game("html.dominoes")
        bridge(back.get()).setRestartable(true)
        TestKiosk.idle(100)
        assertEquals(View.GONE, chip.visibility)
        bridge(front.get()).setRestartable(true)
        TestKiosk.idle(100)
        assertEquals(View.VISIBLE, chip.visibility)
        // Leaving the front game hides it; the game that comes back brings its own choice.
        front.pause()
        assertEquals(View.GONE, chip.visibility)
        back.resume()
        assertEquals(View.VISIBLE, chip.visibility)
        front.stop().destroy()
        assertEquals(View.VISIBLE, chip.visibility)
        bridge(back.get()).setRestartable(false)
        TestKiosk.idle(100)
        assertEquals(View.GONE, chip.visibility)
    }
}
