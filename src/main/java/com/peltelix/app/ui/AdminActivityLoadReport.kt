/*
 * Clears the report card, then queries creditRepo for revenue, payment count, session count and
 * play seconds since the period start, and shows them in a two-column grid.
 */
package com.peltelix.app.ui

import android.widget.GridLayout
import android.widget.LinearLayout

suspend fun AdminActivity.loadReport(reportCard: LinearLayout, period: String) {
    // The card is emptied before the queries, so a repeated call never stacks grids.
    reportCard.removeAllViews()
    val since = periodStart(period)
    val revenue = creditRepo.totalRevenueCents(since)
    val payments = creditRepo.transactionCount(since)
    val sessions = creditRepo.sessionCount(since)
    val seconds = creditRepo.totalPlaySeconds(since)
    val grid = GridLayout(this).apply { columnCount = 2 }
    // Revenue is in cents, so 4599 is shown as $45.99.
    grid.addView(statCell("Revenue", "$%.2f".format(revenue / 100.0)))
    grid.addView(statCell("Payments", payments.toString()))
    grid.addView(statCell("Sessions", sessions.toString()))
    grid.addView(statCell("Play Time", fmtTime(seconds)))
    reportCard.addView(grid)
}
