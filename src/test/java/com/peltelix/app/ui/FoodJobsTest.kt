/*
 * The food jobs from their start, on an active table linked through links/{uid} with a menu the
 * test writes as the dashboard: ordering on the home food pane (category chips, modifier
 * sheet, age check once per cart, basket, place order hands only the menu's lines to checkout),
 * checkout in MenuActivity (review, pay by the simulated card reader, order in
 * companies/{cid}/tables/{tableId}/orders, food bonus credited, cart cleared; the reader's decline,
 * the offline queue and a refused order each told to the guest) and the upsell
 * card on the home screen after an order (yes opens checkout with the offer, paid it earns its minutes).
 * Then the staff admin's reports of what the table did: its orders in the period and its payments.
 */
package com.peltelix.app.ui

import android.app.AlertDialog
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.Timestamp
import com.peltelix.app.TestKiosk
import com.peltelix.app.cloud.Cloud
import com.peltelix.app.db.KioskDatabase
import com.peltelix.app.db.TransactionEntity
import com.peltelix.app.payment.NayaxManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class FoodJobsTest {

    /** The cloud stand-in outlives a test: each test has a company and table of its own. */
    private val cid = "c" + System.nanoTime()
    private val table = "t" + System.nanoTime()

    private fun orders() = Cloud.db.collection("companies").document(cid).collection("tables")
        .document(table).collection("orders")

    /** Links the table to company [cid] and [table] (or no table) with a small menu, then activates it. */
    private fun linkedTable(withTable: Boolean = true) {
        TestKiosk.fresh()
        HomeCart.clear()
        val company = Cloud.db.collection("companies").document(cid)
        company.collection("menuCategories").document("food").set(mapOf("name" to "Food", "sort" to 1))
        company.collection("menuCategories").document("drinks").set(mapOf("name" to "Drinks", "sort" to 2))
        fun item(id: String, cat: String, name: String, price: Double, sort: Int, extra: Map<String, Any> = emptyMap()) =
            company.collection("menuItems").document(id)
                .set(mapOf("name" to name, "category" to cat, "price" to price, "sort" to sort) + extra)
        item("burger", "food", "Burger", 10.0, 1, mapOf("modifiers" to "+Cheese:1.50;-Onion"))
        item("fries", "food", "Fries", 4.0, 2, mapOf("available" to false))
        item("beer", "drinks", "Beer", 6.0, 3, mapOf("ageCheck" to true))
        item("cola", "drinks", "Cola", 3.0, 4)
        item("juice", "drinks", "Juice", 3.5, 5)
        Cloud.db.collection("links").document(Cloud.auth.currentUser!!.uid)
            .set(mapOf("companyId" to cid, "tableName" to "Table 1") + (if (withTable) mapOf("tableId" to table) else emptyMap()))
        assertTrue(TestKiosk.until {
            Cloud.state.value == Cloud.State.NOT_ACTIVE &&
                runBlocking { KioskDatabase.get(TestKiosk.app).dao().getAllMenuItems().size } == 5
        })
        TestKiosk.activate()
    }

    private fun texts(v: View): List<TextView> = when (v) {
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun View.tapText(text: String) {
        texts(this).first { it.isShown && it.text.toString().startsWith(text) }.performClick()
        TestKiosk.idle(700)
    }

    private fun RecyclerView.row(name: String): View =
        (0 until childCount).map { getChildAt(it) }.first { r -> texts(r).any { it.text == name } }

    /** Starts checkout and waits for its review dialog, which opens once the menu is loaded. */
    private fun openCheckout(intent: Intent) {
        val before = ShadowDialog.getLatestDialog()
        Robolectric.buildActivity(MenuActivity::class.java, intent).setup()
        assertTrue(TestKiosk.until { ShadowDialog.getLatestDialog() !== before })
    }

    /** Food bonus credits; the database of a fresh() table can still hold those of the test before. */
    private fun bonuses() = runBlocking { KioskDatabase.get(TestKiosk.app).dao().recentTransactions() }.filter { it.type == "food_bonus" }

    private fun dialogView() = ShadowDialog.getLatestDialog().window!!.decorView

    @Test
    fun homeFoodPaneFillsTheBasketAndSendsItsLinesToCheckout() {
        linkedTable()
        HomeCart.changeKey("99", 1) // a line of an item that is not on this menu
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val b = home.binding
        val menu = b.recyclerMenu
        assertTrue(TestKiosk.until { menu.childCount == 2 })
        // Unavailable fries are dimmed with no plus; the burger's plus opens the modifier sheet.
        assertEquals(0.5f, menu.row("Fries").alpha)
        assertEquals(View.INVISIBLE, menu.row("Fries").findViewWithTag<View>("plus").visibility)
        menu.row("Burger").findViewWithTag<View>("plus").performClick()
        TestKiosk.idle(700)
        dialogView().tapText("Cheese")
        dialogView().tapText("ADD TO ORDER")
        assertEquals(1, HomeCart.snapshot()["1|+Cheese"])
        // The Drinks chip shows the beer; adding it asks for 18+ once, the second add does not.
        b.categoryChips.tapText("DRINKS")
        menu.row("Beer").findViewWithTag<View>("plus").performClick()
        TestKiosk.idle(700)
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestKiosk.idle(700)
        menu.row("Beer").findViewWithTag<View>("plus").performClick()
        TestKiosk.idle(700)
        assertTrue(ShadowDialog.getLatestDialog() === ask)
        assertEquals(2, HomeCart.qty(3))
        assertTrue(b.basketSummary.text.contains("23.50"))
        assertTrue(b.basketBonus.text.contains("26.50"))
        // Place order hands over the two lines of this menu, not the stray one.
        b.btnPlaceOrder.performClick()
        val checkout = shadowOf(home).nextStartedActivity
        assertEquals(MenuActivity::class.java.name, checkout.component!!.className)
        assertEquals(listOf("1|+Cheese", "3"), checkout.getStringArrayExtra("checkout_keys")!!.toList())
        assertEquals(listOf(1, 2), checkout.getIntArrayExtra("checkout_qtys")!!.toList())
    }

    @Test
    fun checkoutPaysSendsTheOrderAndCreditsTheBonus() {
        linkedTable()
        HomeCart.change(4, 1)
        val intent = Intent(TestKiosk.app, MenuActivity::class.java)
            .putExtra("checkout_keys", arrayOf("1|+Cheese", "4"))
            .putExtra("checkout_qtys", intArrayOf(4, 1))
            .putExtra("clear_home_cart", true)
        openCheckout(intent)
        val review = dialogView()
        // + on the cola line: 4 × 11.50 + 2 × 3 = 52.00, past the first 50.00 step.
        texts(review).filter { it.text == "+" }[1].performClick()
        TestKiosk.idle(700)
        assertTrue(texts(review).any { it.text.contains("52.00") })
        val before = bonuses().map { it.id }
        review.tapText("CONFIRM & PAY")
        assertTrue(texts(review).any { it.text.contains("Tap your card") })
        assertTrue(TestKiosk.until(60_000) { runBlocking { orders().get().result.documents.isNotEmpty() } })
        TestKiosk.idle(500)
        val order = orders().get().result.documents.single()
        assertEquals(52.0, order.get("total"))
        assertEquals(5L, (order.get("bonusMinutes") as Number).toLong())
        assertEquals("Table 1", order.getString("tableName"))
        assertEquals("card", (order.get("payment") as Map<*, *>)["method"])
        val lines = order.get("items") as List<*>
        assertEquals(listOf("Burger", "Cola"), lines.map { (it as Map<*, *>)["name"] })
        assertTrue(texts(review).any { it.text.contains("Order sent!") })
        assertTrue(HomeCart.isEmpty())
        assertEquals(listOf(300L), bonuses().filter { it.id !in before }.map { it.secondsAdded })
    }

    @Test
    fun checkoutAnswersDeclineOfflineAndRefusal() {
        linkedTable(withTable = false)
        fun pay(): View {
            val intent = Intent(TestKiosk.app, MenuActivity::class.java)
                .putExtra("checkout_keys", arrayOf("4")).putExtra("checkout_qtys", intArrayOf(1))
            openCheckout(intent)
            return dialogView().also { it.tapText("CONFIRM & PAY") }
        }
        fun View.says(text: String) = TestKiosk.until(60_000) { texts(this).any { it.text.contains(text) } }
        // The card reader ends the session without approval: the decline shows and pay is enabled again.
        NayaxManager.SIMULATION_MODE = false
        val review = pay()
        NayaxManager::class.java.getDeclaredMethod("handleEvent", String::class.java)
            .apply { isAccessible = true }.invoke(NayaxManager, "1004")
        assertTrue(review.says("Payment declined"))
        assertTrue(texts(review).first { it.text == "CONFIRM & PAY" }.isEnabled)
        NayaxManager.SIMULATION_MODE = true
        // Offline: the order is kept until the table is back online.
        val cm = TestKiosk.app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm.getNetworkCapabilities(cm.activeNetwork)).removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        review.tapText("CONFIRM & PAY")
        assertTrue(review.says("as soon as the table is back online"))
        // Online, the cloud refuses an order of a link without a table: the guest hears the payment was taken.
        TestKiosk.online()
        assertTrue(pay().says("Payment taken, but the order didn't reach the kitchen"))
    }

    /** The app reads the wall clock here, which the test cannot move: the order was 2 minutes ago. */
    private fun backdateOrder() = TestKiosk.app.getSharedPreferences("offers_state", 0).edit()
        .putLong("last_order_at", System.currentTimeMillis() - 120_000).commit()

    @Test
    fun homeShowsTheOfferAfterAnOrderAndYesOpensItsCheckout() {
        linkedTable()
        TestKiosk.app.getSharedPreferences("owner_settings", 0).edit()
            .putBoolean("offers_enabled", true).putString("offer_categories", "drinks")
            .putInt("offer_delay_min", 1).putInt("offer_minutes", 10).commit()
        OfferManager.recordOrder(TestKiosk.app, listOf(Modifiers.orderLine(
            runBlocking { KioskDatabase.get(TestKiosk.app).dao().getAllMenuItems() }.first { it.name == "Cola" }, "4", 1)))
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val b = home.binding
        TestKiosk.idle(1500)
        assertEquals(View.GONE, b.offerCard.visibility) // the owner's delay has not passed
        backdateOrder()
        assertTrue(TestKiosk.until(70_000) { b.offerCard.visibility == View.VISIBLE })
        // Beer is alcohol and cola was the last order, so the drink offered is the juice.
        assertTrue(b.offerBody.text.contains("Juice") && b.offerBody.text.contains("10 min"))
        b.btnOfferYes.performClick()
        assertEquals(View.GONE, b.offerCard.visibility)
        val checkout = shadowOf(home).nextStartedActivity
        assertEquals(MenuActivity::class.java.name, checkout.component!!.className)
        assertEquals(10, checkout.getIntExtra("offer_minutes", 0))
        assertEquals("Juice", checkout.getStringExtra("offer_name"))
        assertEquals(listOf("5"), checkout.getStringArrayExtra("checkout_keys")!!.toList())
        // Paying for the offer alone earns its minutes and tells the cloud which offer it was.
        val before = bonuses().map { it.id }
        openCheckout(checkout)
        dialogView().tapText("CONFIRM & PAY")
        assertTrue(TestKiosk.until(60_000) { orders().get().result.documents.isNotEmpty() })
        assertEquals(mapOf("itemId" to "juice", "minutes" to 10), orders().get().result.documents.single().get("offer"))
        assertTrue(TestKiosk.until { bonuses().filter { it.id !in before }.map { it.secondsAdded } == listOf(600L) })
    }

    @Test
    fun adminReportsCountTheOrdersOfThePeriodAndOnlyPaidTransactions() {
        linkedTable()
        val now = System.currentTimeMillis()
        // An order of two days ago lies before Today; a card top-up today is the one payment.
        orders().document("old").set(mapOf("items" to listOf(mapOf("name" to "Juice", "qty" to 9)), "total" to 31.5,
            "createdAt" to Timestamp(Date(now - 2 * 86_400_000L))))
        val dao = KioskDatabase.get(TestKiosk.app).dao()
        runBlocking { dao.insertTransaction(TransactionEntity(timestampMs = now, type = "TOPUP_CARD", amountCents = 500, secondsAdded = 600)) }
        val before = bonuses().map { it.id }
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(TestKiosk.until { home.binding.recyclerMenu.childCount == 2 })
        fun order(vararg lines: Pair<Int, Int>) {
            val sent = orders().get().result.documents.size
            for ((id, n) in lines) HomeCart.change(id, n)
            home.binding.btnPlaceOrder.performClick()
            openCheckout(shadowOf(home).nextStartedActivity)
            dialogView().tapText("CONFIRM & PAY")
            assertTrue(TestKiosk.until(60_000) { orders().get().result.documents.size == sent + 1 })
            TestKiosk.idle(500)
        }
        order(1 to 5, 4 to 2) // 56.00, which earns the food bonus (no payment)
        order(4 to 1)         // 3.00
        assertTrue(TestKiosk.until { bonuses().any { it.id !in before } })

        val admin = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        fun shown() = TestKiosk.views(admin.window.decorView).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }
        fun stat(label: String) = shown().let { it.getOrNull(it.indexOf(label) - 1) }
        assertTrue(TestKiosk.until { stat("Orders") == "2" })
        assertEquals("\$59.00", stat("Food Revenue"))
        assertEquals("1", stat("Payments"))
        assertEquals(listOf("Burger", "\u00D7 5", "Cola", "\u00D7 3"), shown().dropWhile { it != "Top Items" }.drop(1).take(4))
    }
}
