/*
 * A result row pairing a day string with its revenue in cents.
 */
package com.peltelix.app.db

data class DailyRevenueRow(
    val day: String,
    val totalCents: Int
)
