/*
 * The rules a game rests on: GameScanner's list (switched-off games, family mode, allowed outside
 * apps only while installed) and launch targets (air hockey, standalone and launcher pages with
 * the page each loads, an allowed app's launch intent, refusals); WebGameActivity's URL rules
 * (bundled assets always, the data and Firebase hosts only for smart games, top-level navigation
 * bundled only); AirHockeyView's goals, wall bounces, first to 7 and the touch that restarts.
 */
package com.peltelix.app.games

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.peltelix.app.TestKiosk
import com.peltelix.app.sync.FirebaseSync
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
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class GameRulesTest {

    private val app get() = TestKiosk.app
    private val gnubg = GameScanner.ALLOWED_PACKAGES.first()

    private fun install(pkg: String) {
        val pm = shadowOf(app.packageManager)
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    @Test
    fun scannerListsAllowedGamesAndLaunchesEachKind() {
        TestKiosk.fresh()
        val ids = { GameScanner.getInstalledGames(app).map { it.packageName } }
        assertEquals(28, ids().size)
        assertFalse(gnubg in ids())
        install(gnubg)
        install("com.other.game")
        assertEquals(GameScanner.INTERNAL_GAMES.map { it.id } + gnubg, ids())

        // Switched off by staff, and the adult-only games in family mode, are left out.
        FirebaseSync.setGameEnabled(app, gnubg, false)
        FirebaseSync.setGameEnabled(app, "internal.chess", false)
        app.getSharedPreferences("owner_settings", 0).edit().putBoolean("family_mode", true).commit()
        val family = ids()
        assertFalse(gnubg in family || "internal.chess" in family)
        assertTrue(listOf("internal.cuppong", "internal.roulette", "internal.poker", "internal.truthordare").none { it in family })
        assertTrue("internal.uno" in family && "internal.plasmahockey" in family)
        assertEquals(21, family.size)

        // Launch targets: the native hockey table, a standalone page, the launcher page, an app.
        val sh = shadowOf(app)
        fun launched(id: String): Intent? = if (GameScanner.launchGame(app, id)) sh.nextStartedActivity else null
        assertEquals(AirHockeyActivity::class.java.name, launched("internal.plasmahockey")!!.component!!.className)
        val pages = mapOf(
            "internal.uno" to "file:///android_asset/webgames/uno.html?lang=en",
            "internal.poker" to "file:///android_asset/webgames/texas-holdem.html?lang=en",
            "internal.snake" to "file:///android_asset/webgames/index.html?game=snake",
        )
        for ((id, url) in pages) {
            val i = launched(id)!!
            assertEquals(WebGameActivity::class.java.name, i.component!!.className)
            val web = Robolectric.buildActivity(WebGameActivity::class.java, i).setup().get()
            assertEquals(url, shadowOf(webView(web)).lastLoadedUrl)
            app.assets.open("webgames/" + Uri.parse(url).lastPathSegment).close()
        }
        assertEquals(gnubg, launched(gnubg)!!.component!!.packageName)
        assertNull(launched("com.other.game"))
        assertNull(launched("internal.nothing"))
    }

    private fun webView(a: WebGameActivity) = a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

    private fun request(url: String, main: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun webGameLoadsOnlyBundledAndSmartHosts() {
        TestKiosk.fresh()
        fun client(slug: String): Pair<WebView, android.webkit.WebViewClient> {
            val a = Robolectric.buildActivity(WebGameActivity::class.java,
                Intent(app, WebGameActivity::class.java).putExtra(WebGameActivity.EXTRA_GAME_SLUG, slug)).setup().get()
            val w = webView(a)
            return w to shadowOf(w).webViewClient
        }
        val bundled = "file:///android_asset/webgames/lib.js"
        val data = "https://app.game-data.example/rooms"
        val firebase = "https://www.gstatic.com/firebasejs/10/app.js"
        val other = "https://ads.example.net/x.js"

        val (sw, smart) = client("html.mahjong")
        for (url in listOf(bundled, data, firebase)) assertNull(smart.shouldInterceptRequest(sw, request(url, false)))
        assertEquals(-1, smart.shouldInterceptRequest(sw, request(other, false))!!.data.read())
        assertFalse(smart.shouldOverrideUrlLoading(sw, request(data, false)))
        assertTrue(smart.shouldOverrideUrlLoading(sw, request(data, true)))
        assertFalse(smart.shouldOverrideUrlLoading(sw, request(bundled, true)))

        val (pw, plain) = client("snake")
        assertNull(plain.shouldInterceptRequest(pw, request(bundled, false)))
        assertNotNull(plain.shouldInterceptRequest(pw, request(data, false)))
        assertNotNull(plain.shouldInterceptRequest(pw, request(firebase, false)))
        assertTrue(plain.shouldOverrideUrlLoading(pw, request(firebase, false)))
    }

    @Test
    fun airHockeyScoresThroughGoalsAndFirstToSevenWins() {
        TestKiosk.fresh()
        val act = Robolectric.buildActivity(AirHockeyActivity::class.java).setup().get()
        val v = (act.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0)
        TestKiosk.idle(100)
        fun f(n: String) = v.javaClass.getDeclaredField(n).apply { isAccessible = true }
        fun get(n: String): Any? = f(n).get(v)
        fun set(n: String, x: Float) = f(n).setFloat(v, x)
        val w = get("width") as Float
        val h = get("height") as Float
        assertTrue(w > 0f)
        // Paddles out of the puck's way.
        set("leftY", 70f); set("rightY", 70f)
        val step = v.javaClass.getDeclaredMethod("step").apply { isAccessible = true }
        fun shoot(y: Float) {
            set("puckX", w - 40f); set("puckY", y); set("puckVX", 20f); set("puckVY", 0f)
            step.invoke(v)
        }
        shoot(h / 2f)
        assertEquals(1, get("leftScore"))
        assertEquals(w / 2f, get("puckX") as Float, 0f)
        // Outside the goal opening the puck bounces back off the wall.
        shoot(h / 2f + 200f)
        assertEquals(1, get("leftScore"))
        assertTrue((get("puckVX") as Float) < 0f)
        repeat(5) { shoot(h / 2f) }
        assertNull(get("winner"))
        shoot(h / 2f)
        assertEquals("Left player wins", get("winner"))
        // The match stands still until a touch starts a new one.
        val x = get("puckX") as Float
        step.invoke(v)
        assertEquals(x, get("puckX") as Float, 0f)
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        assertNull(get("winner"))
        assertEquals(0, get("leftScore"))
    }
}
