/*
 * Builds the order payload from line items, totals and an optional offer and payment, then calls
 * Cloud.placeOrder on the IO dispatcher and returns its result. Integer cent amounts become
 * decimal units by dividing by 100.0, so 250 becomes 2.5. Stats are counted from the table's orders
 * as the cloud holds them.
 */
package com.peltelix.app.orders

import android.content.Context
import com.peltelix.app.cloud.Cloud
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object OrderSender {

    /**
     * Place an order via the cloud backend. Empty lists and false flags
     * are left out of each line. Returns Cloud.placeOrder's answer: null when sent, "queued"
     * when kept until online, else the error.
     */
    suspend fun sendOrder(
        context: Context,
        items: List<OrderLineItem>,
        totalCents: Int,
        bonusMinutes: Int = 0,
        offer: Pair<String, Int>? = null,
        payment: OrderPayment? = null,
    ): String? = withContext(Dispatchers.IO) {
        // The total, currency, language and bonusMinutes keys are always sent, and bonusMinutes is
        // sent even when it is zero.
        val data = hashMapOf<String, Any>(
            "items" to items.map { line ->
                hashMapOf<String, Any>(
                    "id" to line.docId,
                    "name" to line.name,
                    "qty" to line.quantity,
                    "price" to (line.priceCents / 100.0),
                    "without" to line.without,
                    "extras" to line.extras.map { mapOf("name" to it.first, "price" to it.second / 100.0) },
                    "supercharged" to line.supercharged,
                    "ageCheck" to line.ageCheck,
                ).filterValues {
                    // Only lists and booleans are filtered, so id, name, qty and price always
                    // remain, while a line without extras sends no extras key.
                    when (it) {
                        is List<*> -> it.isNotEmpty()
                        is Boolean -> it == true
                        else -> true
                    }
                }
            },
            "total" to totalCents / 100.0,
            "currency" to Cloud.currency(),
            "language" to Cloud.lang(),
            "bonusMinutes" to bonusMinutes,
        )
        // A single age-checked line marks the whole order; when no line is age-checked, the key is
        // absent rather than false.
        if (items.any { it.ageCheck }) {
            data["ageConfirmed"] = true
        }
        if (offer != null) {
            data["offer"] = mapOf("itemId" to offer.first, "minutes" to offer.second)
        }
        if (payment != null) {
            // The payment amount goes from cents to units like the line prices, so 1999 becomes
            // 19.99.
            data["payment"] = mapOf(
                "method" to payment.method,
                "amount" to payment.amountCents / 100.0,
                "reference" to payment.reference.take(100),
            )
        }
        Cloud.placeOrder(data)
    }

    /**
     * Sales insights from the orders created at or after [fromMs]: their count, their totals in
     * cents and the items by quantity sold, most first. Zeros when unlinked or offline.
     */
    suspend fun getOrderStats(context: Context, fromMs: Long): OrderStats {
        val orders = Cloud.orders().filter { (it.getTimestamp("createdAt")?.toDate()?.time ?: 0L) >= fromMs }
        val sold = LinkedHashMap<String, Int>()
        for (line in orders.flatMap { it.get("items") as? List<*> ?: emptyList<Any>() }) {
            val fields = line as? Map<*, *> ?: continue
            val name = fields["name"]?.toString() ?: continue
            sold[name] = (sold[name] ?: 0) + Cloud.num(fields["qty"], 0.0).toInt()
        }
        return OrderStats(
            orders.size,
            orders.sumOf { (Cloud.num(it.get("total"), 0.0) * 100).roundToInt() },
            sold.entries.sortedByDescending { it.value }.map { it.key to it.value },
        )
    }
}
