/*
 * What the dashboard writes for a linked table reaches the app (menu and categories into the
 * local database in "sort" order, ads, language and currency), the heartbeat carries DeviceSpecs,
 * a placed order lands in the cloud with a server time, and a table that is unlinked loses its menu and gets a new pairing code.
 */
package com.peltelix.app.cloud

import com.google.firebase.Timestamp
import com.peltelix.app.TestKiosk
import com.peltelix.app.db.KioskDatabase
import com.peltelix.app.ui.L
import com.peltelix.app.util.Money
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudTest {

    private fun menu() = runBlocking { KioskDatabase.get(TestKiosk.app).dao().getAllMenuItems() }

    @Test
    fun dashboardDataReachesTheTable() {
        TestKiosk.fresh()
        assertTrue(TestKiosk.until { Cloud.pairCode.value != null })
        val firstCode = Cloud.pairCode.value
        val company = Cloud.db.collection("companies").document("c1")
        company.set(mapOf("lang" to "de", "currency" to "EUR"))
        company.collection("menuCategories").document("drinks").set(mapOf("name" to "Drinks", "sort" to 2))
        company.collection("menuCategories").document("food").set(mapOf("name" to "Food", "sort" to 1))
        company.collection("menuItems").document("cola").set(mapOf("name" to "Cola", "category" to "drinks", "price" to 3.5, "sort" to 1))
        company.collection("menuItems").document("wrap").set(mapOf("name" to "Wrap", "category" to "food", "price" to "8", "sort" to 2, "ageCheck" to true))
        company.collection("menuItems").document("fries").set(mapOf("name" to "Fries", "category" to "food", "price" to 4, "sort" to 1))
        company.collection("ads").document("a2").set(mapOf("brand" to "B", "headline" to "Two", "placements" to listOf("home"), "sort" to 2))
        company.collection("ads").document("a1").set(mapOf("brand" to "A", "headline" to "One", "headlines" to mapOf("de" to "Eins"), "sort" to 1))
        val link = Cloud.db.collection("links").document(Cloud.auth.currentUser!!.uid)
        link.set(mapOf("companyId" to "c1", "tableId" to "t1", "tableName" to "Table 7"))

        assertTrue(TestKiosk.until { menu().size == 3 })
        assertEquals(listOf("Fries", "Wrap", "Cola"), menu().map { it.name })
        assertEquals(listOf(400, 800, 350), menu().map { it.priceCents })
        assertTrue(Cloud.isAgeCheck("wrap"))
        val ads = runBlocking { Cloud.ads.first() }
        assertEquals(listOf("a1", "a2"), ads.map { it.id })
        assertEquals("Eins", Cloud.adHeadline(ads[0]))
        assertEquals("Abbrechen", L.t("Cancel"))
        assertTrue(Money.fmt(350), Money.fmt(350).contains("€"))
        assertEquals("Table 7", Cloud.tableName())

        val uid = Cloud.auth.currentUser!!.uid
        val device = runBlocking { Cloud.db.collection("devices").document(uid).get().await() }
        assertEquals(35, (device.get("specs") as Map<*, *>)["sdk"])

        assertNull(runBlocking { Cloud.placeOrder(mapOf("total" to 3.5)) })
        val orders = runBlocking {
            company.collection("tables").document("t1").collection("orders").get().await().documents
        }
        assertEquals(1, orders.size)
        assertEquals(3.5, orders[0].get("total"))
        assertTrue(orders[0].get("createdAt") is Timestamp)

        link.delete()
        assertTrue(TestKiosk.until { menu().isEmpty() && Cloud.pairCode.value != null })
        assertEquals(Cloud.State.PAIRING, Cloud.state.value)
        assertNotEquals(firstCode, Cloud.pairCode.value)
    }
}
