/*
 * Holds one ordered menu line with its quantity, price in cents, removed ingredients, priced
 * extras and the flags that OrderSender reads when it builds the order payload.
 */
package com.peltelix.app.orders


data class OrderLineItem(
    val name: String,
    val quantity: Int,
    val priceCents: Int,
    val docId: String = "",                            // menu item ID
    val without: List<String> = emptyList(),
    val extras: List<Pair<String, Int>> = emptyList(), // (extraName, extraPriceCents)
    val supercharged: Boolean = false,
    val ageCheck: Boolean = false  // true → the order is sent with "ageConfirmed"
)
