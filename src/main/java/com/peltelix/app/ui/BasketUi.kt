/*
 * Draws the shared basket bar of the home food pane and the in-game food panel from HomeCart. Each
 * cart line whose menu item is in the given list becomes one row (quantity, name with its chosen
 * modifiers, line price). Below the rows come the item count and total, the bonus line from
 * FoodBonus.describe and a bar showing the progress towards the next spend step. An empty cart
 * hides the whole bar. The caller redraws on every cart change.
 */
package com.peltelix.app.ui

import android.app.Activity
import android.content.res.ColorStateList
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.peltelix.app.R
import com.peltelix.app.db.MenuItemEntity
import com.peltelix.app.util.Money

object BasketUi {

    /** Rows shown before the line list scrolls instead of growing. */
    private const val MAX_VISIBLE_LINES = 4

    fun render(
        activity: Activity,
        items: List<MenuItemEntity>,
        bar: View,
        scroll: ScrollView,
        lines: LinearLayout,
        summary: TextView,
        bonus: TextView,
        progress: ProgressBar,
    ) {
        val d = activity.resources.displayMetrics.density
        fun dp(n: Int) = (n * d).toInt()
        val byId = items.associateBy { it.id }
        // Lines whose item is not on this menu are left out of the bar and its totals.
        val cart = HomeCart.snapshot().mapNotNull { (key, qty) ->
            byId[Modifiers.idOf(key)]?.let { Triple(key, it, qty) }
        }
        lines.removeAllViews()
        if (cart.isEmpty()) { bar.visibility = View.GONE; return }
        bar.visibility = View.VISIBLE

        var total = 0
        var units = 0
        var superUnits = 0
        for ((key, item, qty) in cart) {
            val lineCents = Modifiers.unitCents(item, key) * qty
            total += lineCents
            units += qty
            if (item.isSupercharged) superUnits += qty
            lines.addView(LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, dp(3), 0, dp(3))
                addView(TextView(activity).apply {
                    text = "${qty}×  ${Modifiers.label(item, key)}"
                    textSize = 15f
                    setTextColor(AppTheme.color(activity, R.attr.axText))
                    typeface = ResourcesCompat.getFont(activity, R.font.rajdhani_semibold)
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                })
                addView(TextView(activity).apply {
                    text = Money.fmt(lineCents)
                    textSize = 15f
                    isSingleLine = true
                    setTextColor(AppTheme.color(activity, R.attr.axText))
                    typeface = ResourcesCompat.getFont(activity, R.font.orbitron_semibold)
                    setPadding(dp(8), 0, 0, 0)
                })
            })
        }
        // A long basket scrolls inside a fixed height and shows its newest line.
        scroll.layoutParams = scroll.layoutParams.apply {
            height = if (cart.size > MAX_VISIBLE_LINES) dp(MAX_VISIBLE_LINES * 28) else LinearLayout.LayoutParams.WRAP_CONTENT
        }
        if (cart.size > MAX_VISIBLE_LINES) scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }

        summary.text = (if (units == 1) L.t("item") else L.t("items", units)) + "  ·  " + L.t("total", Money.fmt(total))

        val line = FoodBonus.describe(total, superUnits)
        bonus.text = line
        bonus.visibility = if (line.isEmpty()) View.GONE else View.VISIBLE

        // Progress within the current spend step; hidden when the spend bonus is off or the
        // order already earns the capped maximum.
        val capped = FoodBonus.totalBonusSeconds(total, superUnits) >= FoodBonus.MAX_ORDER_BONUS_SECONDS
        if (!FoodBonus.ENABLED || capped) {
            progress.visibility = View.GONE
        } else {
            progress.visibility = View.VISIBLE
            progress.max = FoodBonus.SPEND_STEP_CENTS
            progress.progress = FoodBonus.SPEND_STEP_CENTS - FoodBonus.centsToNextBonus(total)
            progress.progressTintList = ColorStateList.valueOf(AppTheme.color(activity, R.attr.axGold))
        }
    }
}
