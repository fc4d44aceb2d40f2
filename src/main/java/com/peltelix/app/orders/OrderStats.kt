/*
 * Holds an order count, revenue in cents and top items as string-number pairs.
 */
package com.peltelix.app.orders


data class OrderStats(
    val orderCount: Int,
    val totalRevenueCents: Int,
    val topItems: List<Pair<String, Int>>
)
