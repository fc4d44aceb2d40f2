/*
 * Fetches order statistics starting at the period's start and rebuilds two cards from them. The
 * first card gets a three-column grid of order count, revenue and average order. The second card
 * gets a heading and one row per top item, or a placeholder line when nothing sold. Both cards are
 * cleared before they are filled, so calling this again for another period replaces the old
 * content.
 */
package com.peltelix.app.ui

import android.view.Gravity
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.LinearLayout
import com.peltelix.app.orders.OrderSender

/**
 * Populates the food stats card and the top-items-sold card for the given period.
 */
suspend fun AdminActivity.loadFoodStats(
    period: String,
    foodStatsCard: LinearLayout,
    topItemsCard: LinearLayout,
) {
    val since = periodStart(period)
    val stats = OrderSender.getOrderStats(this, since)

    // Summary numbers
    foodStatsCard.removeAllViews()
    val grid = GridLayout(this).apply { columnCount = 3 }
    // Integer division truncates: 1000 cents over 3 orders gives 333 cents, shown as $3.33. With
    // zero orders the guard returns 0 and avoids dividing by zero.
    val avg = if (stats.orderCount > 0) stats.totalRevenueCents / stats.orderCount else 0
    grid.addView(statCell("Orders", stats.orderCount.toString()))
    // Cents become dollars with two decimals, so 1250 is shown as $12.50.
    grid.addView(statCell("Food Revenue", "$%.2f".format(stats.totalRevenueCents / 100.0)))
    grid.addView(statCell("Avg Order", "$%.2f".format(avg / 100.0)))
    foodStatsCard.addView(grid)

    // Top-sold items
    topItemsCard.removeAllViews()
    topItemsCard.addView(tv("Top Items", 13f, C_MUTED, true).apply { setPadding(0, 0, 0, 8) })
    if (stats.topItems.isEmpty()) {
        topItemsCard.addView(tv("No food orders in this period.", 14f, C_MUTED).apply { setPadding(0, 4, 0, 4) })
    } else {
        stats.topItems.forEachIndexed { i, (name, qty) ->
            topItemsCard.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, 8, 0, 8)
                // A width of 0 with weight 1 lets the name take all the spare width, which pushes
                // the quantity to the right edge.
                addView(tv(name, 14f, C_TEXT).apply { layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f) })
                addView(tv("\u00D7 $qty", 13f, C_ACCENT, true))
            })
            // Dividers go only between rows, so three items get two dividers and no trailing line.
            if (i < stats.topItems.size - 1) topItemsCard.addView(divider())
        }
    }
}
