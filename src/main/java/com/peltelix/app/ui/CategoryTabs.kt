/*
 * Builds a row of tappable category chips inside a LinearLayout and hides the holder when there is
 * at most one category. render either re-flags the existing chips, when the same labels are
 * already shown in order, or rebuilds all of them. In fit mode the chips share the row equally and
 * use one font size from fitSize, cached in the object's fields by label set and row width. When
 * the row has no width yet, that measurement is deferred with post until after layout.
 */
package com.peltelix.app.ui

import android.content.Context
import android.graphics.Color
import android.text.TextPaint
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.peltelix.app.R

/**
 * Chip-style category tab rows (chips use t_card, the selected one t_cta). Labels are uppercase.
 */
object CategoryTabs {

    // Cached automatic font size per label set and row width.
    private var fitKey = ""
    /**
     * These fields are shared by every render call because the object is a singleton. A fitSp of 0
     * means nothing is cached, which forces a measurement.
     */
    private var fitSp = 0f

    fun render(
        ctx: Context,
        holder: View,
        chips: LinearLayout,
        categories: List<String>,
        selected: String?,
        fit: Boolean = false,
        onSelect: (String) -> Unit
    ) {
        holder.visibility = if (categories.size > 1) View.VISIBLE else View.GONE
        val d = ctx.resources.displayMetrics.density
        // Labels shown on the chips: translated when fitting, always uppercase.
        val labels = categories.map { (if (fit) L.t(it) else it).uppercase() }

        // Fast path: the same labels are already on screen in the same order. Only re-flag the
        // selection, padding and tap targets instead of rebuilding the chips.
        if (chips.childCount == labels.size && (0 until chips.childCount).all {
                (chips.getChildAt(it) as? TextView)?.text?.toString() == labels[it]
            }) {
            // The labels match, so only the selection colors, the padding and the tap callback
            // (which captures the new onSelect) are applied again. The text size and layout params
            // stay as they were built.
            categories.forEachIndexed { i, cat ->
                (chips.getChildAt(i) as TextView).apply {
                    val sel = cat == selected
                    setTextColor(if (sel) Color.WHITE else AppTheme.color(ctx, R.attr.axText))
                    setBackgroundResource(if (sel) R.drawable.t_cta else R.drawable.t_card)
                    val hp = ((if (fit) 6 else 18) * d).toInt()
                    setPadding(hp, 0, hp, 0)
                    TapGuard.tap(this) { onSelect(cat) }
                }
            }
            return
        }

        chips.removeAllViews()

        // Automatic fit: one font size for every chip of this label set so the row fills the
        // width. Reused from the cache for the same label set and width, measured now when the
        // row already has a width.
        val key = labels.joinToString("|") + "@" + chips.width
        // The key includes chips.width, so a resize misses the cache. Before layout the width is
        // 0, and no entry is ever stored under an @0 key, so the default 14 sp is used.
        var useSp = if (fit && key == fitKey && fitSp > 0f) fitSp else 14f
        if (fit && useSp == 14f && chips.width > 0) {
            useSp = fitSize(ctx, labels, chips.width)
            fitKey = key
            fitSp = useSp
        }
        categories.forEachIndexed { i, cat ->
            val lastChip = i == categories.size - 1
            val sel = cat == selected
            chips.addView(TextView(ctx).apply {
                text = labels[i]
                textSize = useSp
                gravity = Gravity.CENTER
                isSingleLine = true
                includeFontPadding = false
                setTextColor(if (sel) Color.WHITE else AppTheme.color(ctx, R.attr.axText))
                typeface = ResourcesCompat.getFont(ctx, R.font.orbitron_bold)
                setBackgroundResource(if (sel) R.drawable.t_cta else R.drawable.t_card)
                if (fit) {
                    // The 6 dp padding on each side matches the 12 dp that fitSize subtracts per
                    // slot, and the 6 dp end margin matches its gap term.
                    val hp = (6 * d).toInt()
                    setPadding(hp, 0, hp, 0)
                    // Equal-weight slots; the last chip has no end margin.
                    layoutParams = LinearLayout.LayoutParams(0, (42 * d).toInt(), 1f)
                        .apply { marginEnd = if (lastChip) 0 else (6 * d).toInt() }
                } else {
                    val hp = (18 * d).toInt()
                    setPadding(hp, 0, hp, 0)
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, (42 * d).toInt()
                    ).apply { marginEnd = (8 * d).toInt() }
                }
                TapGuard.tap(this) { onSelect(cat) }
            })
        }

        // Size not measured yet: measure once the row is laid out and apply one shared size.
        if (fit && useSp == 14f) chips.post {
            // Runs after layout and returns early if the chips were removed in the meantime or the
            // row still has no width, which leaves 14 sp in place.
            val n = chips.childCount
            if (n == 0 || chips.width == 0) return@post
            val fittedSp = fitSize(ctx, labels, chips.width)
            for (i in 0 until n) (chips.getChildAt(i) as TextView).textSize = fittedSp
            fitKey = labels.joinToString("|") + "@" + chips.width
            fitSp = fittedSp
        }
    }

    private fun fitSize(ctx: Context, labels: List<String>, rowWidth: Int): Float {
        if (labels.isEmpty()) return 14f
        val d = ctx.resources.displayMetrics.density
        // The slot is the row width minus the 6 dp gaps between chips, split evenly, minus 12 dp
        // of padding. For example, a 1000 px row at density 2 with four labels gives (1000 - 36) /
        // 4 - 24 = 217 px.
        val slot = (rowWidth - 6 * d * (labels.size - 1)) / labels.size - 12 * d
        val paint = TextPaint()
        paint.typeface = ResourcesCompat.getFont(ctx, R.font.orbitron_bold)
        var sp = 14f
        // Steps down by 0.5 sp from 14 until the widest label fits the slot. If nothing fits, the
        // loop stops at 8 sp without a final check, so 8 is the floor.
        while (sp > 8f) {
            // TextPaint.textSize is in pixels, so sp is scaled by scaledDensity to match
            // TextView.textSize, which is in sp.
            paint.textSize = sp * ctx.resources.displayMetrics.scaledDensity
            if (labels.maxOf { paint.measureText(it) } <= slot) break
            sp -= 0.5f
        }
        return sp
    }
}
