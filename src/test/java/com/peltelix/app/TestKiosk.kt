/*
 * What the tests share. Robolectric keeps objects (Cloud, the cloud stand-in's store and user, the
 * database) alive from one test to the next, so fresh() starts each test from a new table: a new
 * anonymous user, a new database and Cloud set up again (the last table's jobs, listeners, code and
 * queued orders dropped, its menu lock freed). online() gives Robolectric's default network the
 * internet capability the app looks for. idle() runs the main looper over a span of the app's
 * clock while Room's and Dispatchers.IO's real threads catch up; views() lists a screen's views,
 * field() finds an admin setting's field and homeUnderAdmin() opens admin over an active table's
 * home. The table's activation is the dashboard's: tests that need it set Cloud.state to ACTIVE
 * themselves (activate()).
 */
package com.peltelix.app

import android.app.Activity
import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.peltelix.app.cloud.Cloud
import com.peltelix.app.db.KioskDatabase
import com.peltelix.app.ui.AdminActivity
import com.peltelix.app.ui.MainActivity
import com.peltelix.app.ui.TimerController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

object TestKiosk {

    val app: Application get() = RuntimeEnvironment.getApplication()

    fun fresh(online: Boolean = true) {
        if (online) online()
        KioskDatabase::class.java.getDeclaredField("INSTANCE").apply {
            isAccessible = true
            (get(null) as KioskDatabase?)?.close()
            set(null, null)
        }
        app.deleteDatabase("kiosk.db")
        for (f in listOf("ticker", "repo")) TimerController::class.java.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // A menu apply cut off by the last test's end keeps Cloud's lock: Robolectric dropped the main-looper post that unlocks it.
        (cloud("menuLock") as Mutex).run { if (isLocked) unlock() }
        // The last test's table: its coroutines, listeners, pairing code and queued orders.
        (cloud("scope") as CoroutineScope).coroutineContext.cancelChildren()
        Cloud.linkListener?.remove(); Cloud.linkListener = null
        Cloud::class.java.getDeclaredMethod("stopCompany").apply { isAccessible = true }.invoke(Cloud)
        Cloud.pairJob = null; Cloud.signedInUid = null; Cloud.linkDenied = 0; Cloud.lastError = null
        @Suppress("UNCHECKED_CAST") (cloud("_pairCode") as MutableStateFlow<String?>).value = null
        (cloud("queuedOrders") as MutableList<*>).clear()
        Cloud.auth.signOut()
        Cloud.init(app)
        idle(500)
    }

    private fun cloud(field: String): Any = Cloud::class.java.getDeclaredField(field).apply { isAccessible = true }.get(null)

    fun online() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm.getNetworkCapabilities(cm.activeNetwork)).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    fun activate() { Cloud.state.value = Cloud.State.ACTIVE }

    /** [v] and every view under it. */
    fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** The field under the label [label] on the admin Settings tab. */
    fun field(a: Activity, label: String): EditText {
        val l = views(a.window.decorView).first { it is TextView && it.text == label }
        val card = l.parent as ViewGroup
        return card.getChildAt(card.indexOfChild(l) + 1) as EditText
    }

    /** An active table's home screen, hidden behind the admin screen opened over it. */
    fun homeUnderAdmin(): Pair<ActivityController<MainActivity>, AdminActivity> {
        fresh()
        activate()
        val homeCtl = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle(500)
        homeCtl.pause().stop()
        val admin = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        idle(300)
        return homeCtl to admin
    }

    /** Runs the main looper for [ms] of the app's clock, in steps that let other threads work. */
    fun idle(ms: Long = 1_000) {
        var left = ms
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(left, 100)))
            Thread.sleep(5)
            left -= 100
        }
    }

    /**
     * Idles until [done] holds, for at most [ms] of the app's clock, then (on a slow machine) up to
     * 20 s of wall-clock time with the app's clock held, while the real threads catch up.
     */
    fun until(ms: Long = 5_000, done: () -> Boolean): Boolean {
        var left = ms
        while (!done() && left > 0) { idle(100); left -= 100 }
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        return done()
    }
}
