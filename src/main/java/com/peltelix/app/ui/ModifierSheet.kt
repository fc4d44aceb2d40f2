/*
 * Shows a menu item's options in a dialog so the guest can make the item their way. The options
 * come from Modifiers.options and are grouped as removals ("-", always free), extras ("+", each
 * raising the price) and picks ("*"). Each option is a chip that toggles on a tap, and the button
 * at the bottom shows the unit price of the current choice. The button closes the dialog and hands
 * the cart key of the choice (Modifiers.keyOf, options in menu order) to the caller.
 */
package com.peltelix.app.ui

import android.app.Activity
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import com.peltelix.app.R
import com.peltelix.app.db.MenuItemEntity
import com.peltelix.app.util.Money

object ModifierSheet {

    /** Adds a new line: nothing picked yet, and the button adds the chosen key to the cart. */
    fun show(activity: Activity, item: MenuItemEntity, addKeyToCart: (String) -> Unit) =
        show(activity, item, emptyList(), L.t("ADD TO ORDER"), addKeyToCart)

    /**
     * Opens the sheet with [preselectedTokens] already picked (the tokens of an existing cart key)
     * and [buttonLabel] on the button; [onDone] receives the key of the final choice.
     */
    fun show(
        activity: Activity,
        item: MenuItemEntity,
        preselectedTokens: List<String>,
        buttonLabel: String,
        onDone: (String) -> Unit,
    ) {
        // No dialog can be attached to a finishing or destroyed activity.
        if (activity.isFinishing || activity.isDestroyed) return
        val density = activity.resources.displayMetrics.density
        fun dp(n: Int) = (n * density).toInt()
        val options = Modifiers.options(item)
        // Tokens of the options currently picked; unknown tokens of an old key are dropped.
        val picked = options.map { it.token }.filter { it in preselectedTokens }.toMutableSet()
        fun key() = Modifiers.keyOf(item.id, options.filter { it.token in picked })

        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(AppTheme.color(activity, R.attr.axCard))
            setPadding(dp(22), dp(20), dp(22), dp(18))
        }
        root.addView(TextView(activity).apply {
            text = item.name
            textSize = 22f
            setTextColor(AppTheme.color(activity, R.attr.axText))
            typeface = ResourcesCompat.getFont(activity, R.font.orbitron_bold)
        })
        root.addView(TextView(activity).apply {
            text = L.t("Make it your way")
            textSize = 15f
            setTextColor(AppTheme.color(activity, R.attr.axMuted))
            typeface = ResourcesCompat.getFont(activity, R.font.rajdhani_medium)
            setPadding(0, dp(2), 0, dp(8))
        })

        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // Weight 1 lets the list shrink inside the dialog, so the button below stays on screen.
        root.addView(ScrollView(activity).apply { addView(list) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

        val button = TextView(activity).apply {
            textSize = 18f
            gravity = Gravity.CENTER
            setTextColor(AppTheme.color(activity, R.attr.axOnPrimary))
            typeface = ResourcesCompat.getFont(activity, R.font.orbitron_bold)
            setBackgroundResource(R.drawable.t_cta)
            setPadding(dp(16), dp(14), dp(16), dp(14))
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(14) }
        }
        fun refreshButton() { button.text = "$buttonLabel  ·  ${Money.fmt(Modifiers.unitCents(item, key()))}" }

        // One chip per option; a picked chip is filled with the primary colour.
        fun chip(o: ModOption) = TextView(activity).apply {
            text = if (o.extraCents > 0) "${o.name}  +${Money.fmt(o.extraCents)}" else o.name
            textSize = 17f
            typeface = ResourcesCompat.getFont(activity, R.font.rajdhani_bold)
            setPadding(dp(16), dp(10), dp(16), dp(10))
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = dp(6) }
            fun restyle() {
                val on = o.token in picked
                setBackgroundResource(if (on) R.drawable.t_selected else R.drawable.t_card)
                setTextColor(AppTheme.color(activity, if (on) R.attr.axOnPrimary else R.attr.axText))
            }
            restyle()
            TapGuard.tap(this) {
                if (!picked.remove(o.token)) picked.add(o.token)
                restyle()
                refreshButton()
            }
        }

        // Removals first, then paid extras, then picks; empty groups get no header.
        for ((kind, header) in listOf('-' to "TAKE OUT", '+' to "ADD", '*' to "PICK")) {
            val group = options.filter { it.kind == kind }
            if (group.isEmpty()) continue
            list.addView(TextView(activity).apply {
                text = L.t(header)
                textSize = 13f
                letterSpacing = 0.08f
                setTextColor(AppTheme.color(activity, R.attr.axPrimary))
                typeface = ResourcesCompat.getFont(activity, R.font.orbitron_bold)
                setPadding(0, dp(10), 0, dp(6))
            })
            group.forEach { list.addView(chip(it)) }
        }
        refreshButton()
        root.addView(button)

        val dialog = AlertDialog.Builder(activity, R.style.OakMenu_AlertDialog_Compat)
            .setView(root)
            .setCancelable(true)
            .create()
        TapGuard.tap(button) {
            // The key is read before dismissing, so later taps on chips cannot change it.
            val chosen = key()
            dialog.dismiss()
            onDone(chosen)
        }
        dialog.show()
    }
}
