/*
 * The rules the food jobs rest on: Modifiers (parsing options split by ";" and "|", cart keys,
 * unit price, the order line), HomeCart (1..20 units a line, re-keying that merges, removeOne,
 * the idle clear), FoodBonus (spend steps, super units, the cap, the owner's settings and each
 * branch of describe) and OfferManager's gates (switch, food, pending order, delay, cooldown,
 * day limit, categories, alcohol, last order, availability).
 */
package com.peltelix.app.ui

import android.os.Looper
import com.peltelix.app.TestKiosk
import com.peltelix.app.cloud.Cloud
import com.peltelix.app.db.KioskDatabase
import com.peltelix.app.db.MenuItemEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FoodRulesTest {

    private val shake = MenuItemEntity(id = 7, category = "Drinks", name = "Shake", description = "", priceCents = 450,
        modifiers = "+Oat Milk:0.80;-Foam | *Extra Thick:1| Bad |+ |-Ice:3", docId = "shake", isSupercharged = true)

    @Test
    fun modifiersParseKeysPricesAndOrderLines() {
        TestKiosk.fresh()
        val opts = Modifiers.options(shake)
        assertEquals(listOf(ModOption("Oat Milk", 80, '+'), ModOption("Foam", 0, '-'),
            ModOption("Extra Thick", 100, '*'), ModOption("Ice", 0, '-')), opts)
        assertEquals("7", Modifiers.keyOf(7, emptyList()))
        val key = Modifiers.keyOf(7, listOf(opts[0], opts[1], opts[2]))
        assertEquals("7|+Oat Milk|-Foam|*Extra Thick", key)
        assertEquals(7, Modifiers.idOf(key))
        assertEquals(-1, Modifiers.idOf("|+x"))
        assertEquals(listOf("+Oat Milk", "-Foam", "*Extra Thick"), Modifiers.tokensOf(key))
        assertEquals(450, Modifiers.unitCents(shake, "7"))
        assertEquals(630, Modifiers.unitCents(shake, key))
        assertEquals(450, Modifiers.unitCents(shake, "7|+Cheese|-Ice"))  // unknown and removal tokens are free
        Cloud.prefs().edit().putStringSet("age_check", setOf("shake")).commit()
        val line = Modifiers.orderLine(shake, key, 2)
        assertEquals(630, line.priceCents)
        assertEquals(2, line.quantity)
        assertEquals("shake", line.docId)
        assertEquals(listOf("Foam"), line.without)
        assertEquals(listOf("Oat Milk" to 80, "Extra Thick" to 100), line.extras)
        assertTrue(line.supercharged && line.ageCheck)
        assertFalse(Modifiers.orderLine(shake.copy(docId = "other"), "7", 1).ageCheck)
    }

    @Test
    fun homeCartLimitsMergesRemovesAndClearsWhenIdle() {
        TestKiosk.fresh()
        HomeCart.clear()
        HomeCart.changeKey("3|+Oat Milk", 25)
        assertEquals(20, HomeCart.qty(3))
        HomeCart.change(3, 4)
        HomeCart.replaceKey("3", "3|+Oat Milk")  // 20 + 4 merges, capped at 20
        assertEquals(mapOf("3|+Oat Milk" to 20), HomeCart.snapshot())
        HomeCart.replaceKey("9", "3")  // no such line: nothing moves
        assertEquals(mapOf("3|+Oat Milk" to 20), HomeCart.snapshot())
        HomeCart.changeKey("3|+Oat Milk", -19)
        HomeCart.change(3, 2)
        HomeCart.removeOne(3)  // the last line of item 3 loses a unit
        assertEquals(mapOf("3|+Oat Milk" to 1, "3" to 1), HomeCart.snapshot())
        HomeCart.removeOne(3); HomeCart.removeOne(3)
        assertTrue(HomeCart.isEmpty())
        HomeCart.change(3, -1)
        assertTrue(HomeCart.isEmpty())
        // Idle clear: 3 minutes after the last change, and a change restarts the wait.
        val main = shadowOf(Looper.getMainLooper())
        HomeCart.change(5, 1)
        main.idleFor(Duration.ofSeconds(170))
        HomeCart.change(6, 1)
        main.idleFor(Duration.ofSeconds(170))
        assertEquals(2, HomeCart.snapshot().size)
        main.idleFor(Duration.ofSeconds(11))
        assertTrue(HomeCart.isEmpty())
    }

    @Test
    fun foodBonusStepsSuperUnitsCapAndDescribe() {
        TestKiosk.fresh()
        assertEquals(300L, FoodBonus.totalBonusSeconds(9_999, 0))
        assertEquals(720L, FoodBonus.totalBonusSeconds(12_000, 1))
        assertEquals(1800L, FoodBonus.totalBonusSeconds(60_000, 1))
        FoodBonus.describe(3_000).let { assertTrue(it, it.contains("20.00") && it.contains("unlock +5 min")) }
        FoodBonus.describe(12_000, 1).let { assertTrue(it, it.contains("+12 min") && it.contains("add ") && it.contains("30.00")) }
        FoodBonus.describe(60_000).let { assertTrue(it, it.contains("+30 min") && !it.contains("add ")) }

        val owner = TestKiosk.app.getSharedPreferences("owner_settings", 0)
        owner.edit().putInt("bonus_spend_cents", 0).putInt("bonus_minutes", 0).putInt("max_bonus_minutes", 0).commit()
        FoodBonus.load(TestKiosk.app)
        assertEquals(100, FoodBonus.SPEND_STEP_CENTS)
        assertEquals(60L, FoodBonus.totalBonusSeconds(1_000, 3))
        // Spend bonus off: only super units earn, and no invitation to spend more.
        owner.edit().putBoolean("bonus_enabled", false).putInt("max_bonus_minutes", 30).commit()
        FoodBonus.load(TestKiosk.app)
        assertEquals(0L, FoodBonus.bonusSecondsFor(60_000))
        assertEquals("", FoodBonus.describe(60_000))
        FoodBonus.describe(60_000, 2).let { assertTrue(it, it.contains("+4 min") && !it.contains("add ")) }
        // Both off: nothing to advertise.
        owner.edit().putInt("super_minutes", 0).commit()
        FoodBonus.load(TestKiosk.app)
        assertTrue(FoodBonus.none())
        assertEquals("", FoodBonus.describe(60_000, 2))
        assertEquals("", FoodBonus.longRule())
    }

    @Test
    fun offerManagerGates() {
        TestKiosk.fresh()
        val app = TestKiosk.app
        fun item(id: Int, cat: String, name: String, available: Boolean = true) =
            MenuItemEntity(id = id, category = cat, name = name, description = "", priceCents = 300, isAvailable = available, sortOrder = id)
        runBlocking {
            KioskDatabase.get(app).dao().replaceMenu(listOf(item(1, "Mains", "Burger"), item(2, "Soft Drinks", "Lemonade", false),
                item(3, "Bar", "Cola Shot"), item(4, "Soft Drinks", "Apple Cider"), item(5, "Soft Drinks", "Cola"),
                item(6, "Soft Drinks", "Iced Tea")))
        }
        val owner = app.getSharedPreferences("owner_settings", 0)
        val state = app.getSharedPreferences("offers_state", 0)
        fun offer() = runBlocking { OfferManager.nextOffer(app) }
        fun order(vararg names: String) {
            OfferManager.recordOrder(app, names.map { com.peltelix.app.orders.OrderLineItem(it, 1, 300) })
            state.edit().putLong("last_order_at", System.currentTimeMillis() - 11 * 60_000L).commit()
        }
        order("Cola", "Burger")
        assertNull(offer())  // the owner's switch is off
        owner.edit().putBoolean("offers_enabled", true).putInt("offer_minutes", 45).commit()
        assertNull(offer())  // no categories chosen
        owner.edit().putString("offer_categories", " drink , bar").commit()
        Cloud.prefs().edit().putBoolean("food_on", false).commit()
        assertNull(offer())  // food orders are off
        Cloud.prefs().edit().putBoolean("food_on", true).commit()
        state.edit().putLong("last_order_at", System.currentTimeMillis() - 9 * 60_000L).commit()
        assertNull(offer())  // within the 10-minute delay
        order("Cola", "Burger")
        // Not unavailable, not alcohol by category or name, not from the last order.
        assertEquals(OfferManager.Offer(6, "Iced Tea", 300, 30, "Cola"), offer())
        OfferManager.markShown(app)
        assertNull(offer())  // shown: nothing pending
        order("Burger")
        assertNull(offer())  // the 15-minute cooldown
        val day = System.currentTimeMillis() / 86_400_000L
        state.edit().putLong("last_offer_at", System.currentTimeMillis() - 16 * 60_000L)
            .putLong("offer_day", day).putInt("offers_today", 3).commit()
        assertNull(offer())  // 3 a day
        state.edit().putLong("offer_day", day - 1).commit()
        assertEquals("Cola", offer()?.itemName)  // yesterday's count is over
        OfferManager.markShown(app)
        assertEquals(1, state.getInt("offers_today", 0))
    }
}
