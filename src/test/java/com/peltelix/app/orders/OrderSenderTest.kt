/*
 * OrderSender's payload as it lands in the cloud stand-in under companies/{cid}/tables/{tableId}/
 * orders: empty lists and false flags left out of each line, prices and totals in units, the
 * ageConfirmed mark only when a line is age-checked, the offer and the payment (reference cut to
 * 100 characters) only when given.
 */
package com.peltelix.app.orders

import com.peltelix.app.TestKiosk
import com.peltelix.app.cloud.Cloud
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The order is sent through the app's real paired link, so the documents are read back from the
 * path that link names.
 */
@RunWith(RobolectricTestRunner::class)
class OrderSenderTest {

    @Test
    fun payloadLeavesOutEmptyAndFalseAndCarriesAgeOfferAndPayment() {
        TestKiosk.fresh()
        val app = TestKiosk.app
        val plain = OrderLineItem("Cola", 2, 300, docId = "cola")
        // Links this user to a company and table; orders can only be written once isPaired reports
        // true.
        Cloud.db.collection("links").document(Cloud.auth.currentUser!!.uid)
            .set(mapOf("companyId" to "c-sender", "tableId" to "t-sender", "tableName" to "Table 1"))
        assertTrue(TestKiosk.until { Cloud.isPaired() })
        // Prices are whole cents: 650 is read back as 6.5 and the extra's 50 as 0.5.
        val beer = OrderLineItem("Beer", 1, 650, docId = "beer", without = listOf("Lime"),
            extras = listOf("Salt" to 50), supercharged = true, ageCheck = true)
        assertNull(runBlocking {
            // The full order: total 1250, 5 bonus minutes, an offer of 10 minutes on beer and a
            // card payment with a 150-character reference; both sends must return null.
            OrderSender.sendOrder(app, listOf(plain, beer), 1250, 5, "beer" to 10, OrderPayment("card", 1250, "r".repeat(150)))
        })
        // The bare order passes only lines and total, so every optional part takes its default.
        assertNull(runBlocking { OrderSender.sendOrder(app, listOf(plain), 600) })
        val orders = Cloud.db.collection("companies").document("c-sender").collection("tables").document("t-sender")
            .collection("orders").get().result.documents.map { it.data!! }
        // The two documents are told apart by total, so their order in the result does not matter.
        val full = orders.single { it["total"] == 12.5 }
        val items = full["items"] as List<*>
        // Cola has no without, extras or true flags, so only id, name, qty and price are written;
        // 300 cents becomes 3.0.
        assertEquals(mapOf("id" to "cola", "name" to "Cola", "qty" to 2, "price" to 3.0), items[0])
        assertEquals(mapOf("id" to "beer", "name" to "Beer", "qty" to 1, "price" to 6.5, "without" to listOf("Lime"),
            "extras" to listOf(mapOf("name" to "Salt", "price" to 0.5)), "supercharged" to true, "ageCheck" to true), items[1])
        // Set because the beer line is age-checked.
        assertEquals(true, full["ageConfirmed"])
        assertEquals(mapOf("itemId" to "beer", "minutes" to 10), full["offer"])
        // 1250 cents is 12.5, and the 150-character reference is cut to its first 100.
        assertEquals(mapOf("method" to "card", "amount" to 12.5, "reference" to "r".repeat(100)), full["payment"])
        assertEquals(5, full["bonusMinutes"])
        assertEquals("AUD", full["currency"])
        assertEquals("en", full["language"])
        assertEquals("Table 1", full["tableName"])
        val bare = orders.single { it["total"] == 6.0 }
        // No age-checked line, offer or payment means none of those keys is written, and
        // bonusMinutes defaults to 0.
        assertFalse(bare.containsKey("ageConfirmed") || bare.containsKey("offer") || bare.containsKey("payment"))
        assertEquals(0, bare["bonusMinutes"])
    }
}
