/*
 * The home screen and a game session, each job from where a user starts it: the home screen of
 * an active table (games grid by category chip, tiles, switched-off games, remaining time, ad strip,
 * theme), a tap on a game tile (launch, overlay, credit taken each second, the session logged
 * and TimeUpActivity at zero, paid time starting or resuming the game), the in-game overlay (time, food
 * panel and pause stopping the clock, also when food is switched off as the panel opens, leaving,
 * the web game's restart chip).
 */
package com.peltelix.app.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.peltelix.app.R
import com.peltelix.app.TestKiosk
import com.peltelix.app.cloud.Cloud
import com.peltelix.app.credit.CreditRepository
import com.peltelix.app.games.AirHockeyActivity
import com.peltelix.app.games.GameScanner
import com.peltelix.app.games.WebGameActivity
import com.peltelix.app.sync.FirebaseSync
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class HomeTest {

    private val app get() = TestKiosk.app


    private fun setBalance(s: Long) = runBlocking { CreditRepository(app).run { ensureInitialised(); setBalanceSeconds(s) } }

    /** The grid's tiles, laid out tall enough to hold them all. */
    private fun tiles(a: MainActivity): List<View> = a.binding.recyclerGames.run {
        measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 4000)
        (0 until childCount).map { getChildAt(it) }
    }

    private fun label(tile: View) = tile.findViewById<TextView>(R.id.textGameLabel).text.toString()
    private fun shown(tile: View, id: Int) = tile.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun homeScreenShowsGamesTimeAdsAndTheme() {
        TestKiosk.fresh()
        val uid = Cloud.auth.currentUser!!.uid
        Cloud.db.collection("links").document(uid).set(mapOf("companyId" to "c1", "tableId" to "t1", "tableName" to "Table 4"))
        val ads = Cloud.db.collection("companies").document("c1").collection("ads")
        ads.document("a1").set(mapOf("brand" to "Fizz", "headline" to "Ice cold", "placements" to listOf("home"), "seconds" to 10))
        ads.document("a2").set(mapOf("brand" to "Elsewhere", "headline" to "x", "placements" to listOf("timeup"), "seconds" to 10))
        TestKiosk.idle(500)
        TestKiosk.activate()
        app.getSharedPreferences("owner_settings", 0).edit().putString("app_theme", "sky").commit()
        setBalance(125)

        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(TestKiosk.until { a.binding.textTimer.text == "2:05" })
        assertEquals(0xFF3DA5FF.toInt(), a.binding.textTimer.currentTextColor)
        assertEquals(View.VISIBLE, a.adStrip.visibility)
        assertEquals(listOf("SPONSORED", "Fizz", "Ice cold"), texts(a.adStrip))

        // Kids first: its games with their player counts, no lock while there is time.
        val kids = tiles(a)
        assertEquals(listOf("UNO", "PLASMA HOCKEY"), kids.take(2).map { label(it) })
        assertEquals("2 Players", kids[1].findViewById<TextView>(R.id.textPlayerCount).text.toString())
        assertFalse(shown(kids[1], R.id.lockOverlay))

        // The Cards & luck chip: poker carries the 18+ badge, uno does not.
        button(a, "CARDS & LUCK").performClick()
        assertTrue(TestKiosk.until { tiles(a).any { label(it) == "TEXAS HOLD'EM" } })
        val cards = tiles(a).associateBy { label(it) }
        assertTrue(shown(cards.getValue("TEXAS HOLD'EM"), R.id.badge18))
        assertFalse(shown(cards.getValue("UNO"), R.id.badge18))

        // Staff switch poker off: gone after the next load. Everything off: the no-games text.
        FirebaseSync.setGameEnabled(app, "internal.poker", false)
        a.vm.loadGames()
        assertTrue(TestKiosk.until { tiles(a).none { label(it) == "TEXAS HOLD'EM" } })
        FirebaseSync.setDisabledGames(app, GameScanner.INTERNAL_GAMES.map { it.id }.toSet())
        a.vm.loadGames()
        assertTrue(TestKiosk.until { a.binding.textNoGames.visibility == View.VISIBLE })

        // The time follows the balance; with none every tile shows the lock.
        FirebaseSync.setDisabledGames(app, emptySet())
        a.vm.loadGames()
        setBalance(0)
        assertTrue(TestKiosk.until { a.binding.textTimer.text == "0:00" })
        assertTrue(shown(tiles(a)[0], R.id.lockOverlay))
    }

    @Test
    fun tileStartsGameTakesCreditAndTimesUpAtZero() {
        TestKiosk.fresh()
        TestKiosk.activate()
        setBalance(0)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = home.get()
        val sh = shadowOf(app)
        while (sh.nextStartedActivity != null) Unit
        // No time: the top-up screen, for this game.
        tiles(a)[1].performClick() // Plasma Hockey
        val topUp = started()
        assertEquals(TimeUpActivity::class.java.name, topUp.component!!.className)
        assertEquals("internal.plasmahockey", topUp.getStringExtra(TimeUpActivity.EXTRA_GAME_PACKAGE))

        // Paid there a while later (home hidden all along): back home, the tapped game starts.
        home.pause().stop()
        val pay = Robolectric.buildActivity(TimeUpActivity::class.java, topUp).setup().get()
        TestKiosk.idle(10_000)
        PayScreen.tapTile(pay, 500)
        assertTrue(TestKiosk.until { pay.isFinishing })
        setBalance(4) // less than the tier, for a short run down
        home.restart().resume()
        assertEquals(AirHockeyActivity::class.java.name, started().component!!.className)
        Robolectric.buildService(OverlayService::class.java, overlay()).create().startCommand(0, 1)

        // One second of credit per second, then at zero the session is logged and the top-up opens.
        // The session's length is wall-clock time, so these seconds pass for real.
        assertTrue(realUntil(3000) { a.binding.textTimer.text == "0:03" })
        val timeUp = started(real = true)
        assertEquals(TimeUpActivity::class.java.name, timeUp.component!!.className)
        assertEquals("internal.plasmahockey", timeUp.getStringExtra(TimeUpActivity.EXTRA_GAME_PACKAGE))
        val repo = CreditRepository(app)
        assertTrue(TestKiosk.until { runBlocking { repo.recentSessions() }.isNotEmpty() })
        val s = runBlocking { repo.recentSessions() }.single()
        assertEquals("internal.plasmahockey", s.gamePackage)
        assertTrue(s.durationSeconds in 3L..8L)

        // Time paid on the top-up screen takes the player back into the game: the clock runs again,
        // and that play is logged as a session of its own when it runs out.
        Robolectric.buildActivity(TimeUpActivity::class.java, timeUp).setup()
        TestKiosk.idle(200)
        runBlocking { repo.addBonusSeconds(4, "TEST") }
        assertTrue(TestKiosk.until { a.vm.timerJob?.isActive == true })
        assertTrue(realUntil(10_000) { runBlocking { repo.recentSessions() }.size == 2 })
    }

    @Test
    fun overlayShowsTimeStopsForFoodAndPauseAndRestartsTheWebGame() {
        TestKiosk.fresh()
        TestKiosk.activate()
        setBalance(100)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val sh = shadowOf(app)
        while (sh.nextStartedActivity != null) Unit
        a.vm.selectGame("internal.uno")
        val web = Robolectric.buildActivity(WebGameActivity::class.java, started()).setup().get()
        val svc = Robolectric.buildService(OverlayService::class.java, overlay()).create().startCommand(0, 1).get()
        val bar = Shadow.extract<ShadowWindowManagerImpl>(svc.getSystemService(WindowManager::class.java))
            .views.filterIsInstance<LinearLayout>().single()
        val time = bar.getChildAt(0) as TextView
        val (food, pause, restart) = listOf(bar.getChildAt(1), bar.getChildAt(2), bar.getChildAt(3))
        assertTrue(realUntil(5000) { time.text.startsWith("1:3") })

        // The page declares itself restartable: the chip shows and, confirmed, restarts the page.
        val webView = web.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals(View.GONE, restart.visibility)
        (shadowOf(webView).getJavascriptInterface("OakGame") as WebGameActivity.GameBridge).setRestartable(true)
        TestKiosk.idle(100)
        assertEquals(View.VISIBLE, restart.visibility)
        restart.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestKiosk.idle(100)
        assertEquals("window.oakRestart&&window.oakRestart()", shadowOf(webView).lastEvaluatedJavascript)

        // Food: the clock stands still while the panel is open and runs again when it closes.
        food.performClick()
        val panel = sh.nextStartedActivity
        assertEquals(InGameMenuActivity::class.java.name, panel.component!!.className)
        TestKiosk.idle(300)
        val stopped = time.text
        realUntil(2000) { false }
        assertEquals(stopped, time.text)
        Robolectric.buildActivity(InGameMenuActivity::class.java, panel).setup().get().finish()
        assertTrue(realUntil(5000) { time.text != stopped })
        // The dashboard switches food off while the panel opens: it closes at once, and the clock runs again.
        food.performClick()
        val off = sh.nextStartedActivity
        TestKiosk.idle(300)
        val held = time.text
        Cloud.prefs().edit().putBoolean("food_on", false).commit()
        assertTrue(Robolectric.buildActivity(InGameMenuActivity::class.java, off).create().get().isFinishing)
        assertTrue(realUntil(5000) { time.text != held })

        // Pause: stops the clock; back to game restarts it; exit logs the session and goes home.
        pause.performClick()
        val p1 = Robolectric.buildActivity(PauseActivity::class.java, sh.nextStartedActivity).setup().get()
        assertFalse(a.vm.timerJob!!.isActive)
        button(p1, "Back to game").performClick()
        assertTrue(TestKiosk.until { a.vm.timerJob?.isActive == true })
        assertTrue(p1.isFinishing)
        TestKiosk.idle(2500)
        pause.performClick()
        val p2 = Robolectric.buildActivity(PauseActivity::class.java, sh.nextStartedActivity).setup().get()
        button(p2, "Exit game").performClick()
        assertEquals(MainActivity::class.java.name, sh.nextStartedActivity.component!!.className)
        assertFalse(a.vm.gameSessionActive)
        val repo = CreditRepository(app)
        assertTrue(TestKiosk.until { runBlocking { repo.recentSessions() }.any { it.gamePackage == "internal.uno" } })
    }

    /** Like TestKiosk.until, with the app's clock and the wall clock running together. */
    private fun realUntil(ms: Long, done: () -> Boolean): Boolean {
        var left = ms
        while (!done() && left > 0) { TestKiosk.idle(100); Thread.sleep(95); left -= 100 }
        return done()
    }

    private fun started(real: Boolean = false): Intent {
        val sh = shadowOf(app)
        assertTrue(if (real) realUntil(5000) { sh.peekNextStartedActivity() != null } else TestKiosk.until { sh.peekNextStartedActivity() != null })
        return sh.nextStartedActivity
    }

    private fun overlay(): Intent {
        assertTrue(TestKiosk.until { shadowOf(app).peekNextStartedService() != null })
        return shadowOf(app).nextStartedService
    }

    private fun button(a: Activity, text: String): View =
        TestKiosk.views(a.window.decorView).first { it is TextView && it.text.toString() == text }


    private fun texts(v: View): List<String> = TestKiosk.views(v).filterIsInstance<TextView>().map { it.text.toString() }
}
