/*
 * What the pay tests share (not a test): opens TimeUpActivity the way the app does, taps a tile by
 * the price it shows, finds texts on screen, waits in real time for the card reader's threads and
 * reads the stored top-ups.
 */
package com.peltelix.app.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.peltelix.app.TestKiosk
import com.peltelix.app.credit.CreditRepository
import com.peltelix.app.util.Money
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric

object PayScreen {

    /** A table as MainViewModel leaves it: the credit row exists (top-ups add to it). */
    fun table() {
        TestKiosk.fresh()
        runBlocking { CreditRepository(TestKiosk.app).ensureInitialised() }
    }

    fun open(pkg: String? = null, early: Boolean = false): TimeUpActivity {
        val i = Intent(TestKiosk.app, TimeUpActivity::class.java).putExtra(TimeUpActivity.EXTRA_EARLY, early)
        if (pkg != null) i.putExtra(TimeUpActivity.EXTRA_GAME_PACKAGE, pkg)
        return Robolectric.buildActivity(TimeUpActivity::class.java, i).setup().get().also { TestKiosk.idle(500) }
    }

    fun texts(a: Activity): List<String> = TestKiosk.views(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    fun click(a: Activity, text: String) =
        TestKiosk.views(a.window.decorView).first { it is TextView && it.text.toString() == text }.performClick()

    fun tapTile(a: Activity, cents: Int) =
        (TestKiosk.views(a.window.decorView).first { it is TextView && it.text.toString() == Money.fmt(cents) }.parent as View).performClick()

    /** Top-ups stored, oldest first, as "TYPE cents seconds". */
    fun topUps(): List<String> = runBlocking { CreditRepository(TestKiosk.app).recentTransactions() }
        .reversed().map { "${it.type} ${it.amountCents} ${it.secondsAdded}" }

    fun balance(): Long = runBlocking { CreditRepository(TestKiosk.app).getBalanceSeconds() }

    /** Idles the main looper while real time passes, for threads that wait on the clock. */
    fun waitReal(ms: Long, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) { TestKiosk.idle(100); Thread.sleep(40) }
        return done()
    }

}
