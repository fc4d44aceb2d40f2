/*
 * Describes how an order was paid, with the amount in cents.
 */
package com.peltelix.app.orders

data class OrderPayment(
    val method: String,
    val amountCents: Int,
    val reference: String     // method-specific id, sent truncated to 100 chars
)
