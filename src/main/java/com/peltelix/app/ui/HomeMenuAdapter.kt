/*
 * Shows the menu items of one chosen category as code-built rows, each with a photo, name,
 * description, optional bonus line, modify button, price and a minus/quantity/plus stepper. submit
 * stores the full list and works out the categories and the selection, select switches category,
 * and both end in rebuild, which filters the rows and refreshes the whole list. Binding reads the
 * quantity from HomeCart each time and sends adds either to onChange with 1 or to onCustomise for
 * items with options, while minus calls HomeCart.removeOne directly. Child views are found by
 * string tags set in onCreateViewHolder, so the tags in both methods must match.
 */
package com.peltelix.app.ui

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import com.peltelix.app.R
import com.peltelix.app.db.MenuItemEntity
import com.peltelix.app.util.Money

/**
 * Home-hub food list: item rows of the selected category, with a header row type
 * available. View-type based (simple bind/recycle).
 */
class HomeMenuAdapter(
    private val onChange: (MenuItemEntity, Int) -> Unit,
    /** Fired (instead of onChange) when a customisable item is added: opens the modifiers dialog. */
    private val onCustomise: ((MenuItemEntity) -> Unit)? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Category names in first-seen order of the submitted items, with duplicates removed; only
     * submit can change them.
     */
    var categories: List<String> = emptyList()
        private set
    /**
     * Null only while no category exists, for example after an empty list is submitted.
     */
    var selected: String? = null
        private set

    /**
     * A list entry: a category title or a menu item; getItemViewType maps Header to 0 and Item to
     * 1.
     */
    private sealed class Row {
        data class Header(val title: String) : Row()
        data class Item(val item: MenuItemEntity) : Row()
    }

    /**
     * Keeps the full submitted list, so changing category can filter again without another submit.
     */
    private var allItems: List<MenuItemEntity> = emptyList()
    private var rows: List<Row> = emptyList()

    fun submit(items: List<MenuItemEntity>) {
        allItems = items
        categories = items.map { it.category }.distinct()
        // A previous selection is kept if it still exists; otherwise the first category is used.
        // Example: items in "Drinks", "Snacks", "Drinks" with "Pizza" selected give categories
        // [Drinks, Snacks] and the selection Drinks; an empty list gives no categories, a null
        // selection and no rows.
        if (selected == null || selected !in categories) selected = categories.firstOrNull()
        rebuild()
    }

    fun select(category: String) {
        // Picking the current category again returns early and skips a full refresh.
        if (category == selected) return
        selected = category
        rebuild()
    }

    private fun rebuild() {
        // Show ONLY the selected category – no mixed "headers + rows" list to navigate.
        rows = allItems.filter { it.category == selected }.map { Row.Item(it) }
        // The whole list is refreshed because a category switch can replace every row.
        notifyDataSetChanged()
    }

    override fun getItemCount() = rows.size
    /**
     * These view-type numbers must match the branch in onCreateViewHolder: 0 builds the title view
     * and anything else builds the item row.
     */
    override fun getItemViewType(position: Int) = if (rows[position] is Row.Header) 0 else 1

    /**
     * Converts dp to pixels and truncates the result, e.g. 44 dp at density 2.0 gives 88 px and 10
     * dp at 1.5 gives 15 px.
     */
    private fun View.dp(n: Int) = (n * resources.displayMetrics.density).toInt()
    /**
     * Builds a square 44 dp step button; its tag lets onBindViewHolder find it, and filled picks
     * the call-to-action background with on-primary text instead of the card style.
     */
    private fun stepBtn(context: Context, parent: ViewGroup, tag: String, glyph: String, filled: Boolean): TextView {
        return TextView(context).apply {
            this.tag = tag
            text = glyph
            textSize = 24f
            gravity = Gravity.CENTER
            if (filled) {
                setTextColor(AppTheme.color(context, R.attr.axOnPrimary))
                setBackgroundResource(R.drawable.t_cta)
            } else {
                setTextColor(AppTheme.color(context, R.attr.axText))
                setBackgroundResource(R.drawable.t_card)
            }
            layoutParams = LinearLayout.LayoutParams(parent.dp(44), parent.dp(44))
            isClickable = true
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val ctx = parent.context
        if (viewType == 0) {
            val tv = TextView(ctx).apply {
                textSize = 20f
                setTextColor(AppTheme.color(ctx, R.attr.axPrimary))
                typeface = ResourcesCompat.getFont(ctx, R.font.orbitron_bold)
                letterSpacing = 0.04f
                setPadding(parent.dp(6), parent.dp(16), 0, parent.dp(6))
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            return Holder(tv)
        }
        // Item row: photo, a weighted text column, price, minus, quantity and plus, all on one
        // line.
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL                 // horizontal so name/price/stepper share a line
            gravity = Gravity.CENTER_VERTICAL
            background = ContextCompat.getDrawable(ctx, R.drawable.t_card)
            setPadding(parent.dp(10), parent.dp(10), parent.dp(14), parent.dp(10))
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = parent.dp(8) }
            isClickable = true; isFocusable = true
        }
        row.addView(FrameLayout(ctx).apply {       // photo (or themed placeholder)
            layoutParams = LinearLayout.LayoutParams(parent.dp(72), parent.dp(72))
            tag = "photo"
        })
        // Name + description + bonus line + modifier button stack vertically in the left column
        row.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // Width 0 with weight 1 gives this column all the space left over, so the price and
            // stepper keep their natural widths and long names are cut off instead.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = parent.dp(12) }
            addView(TextView(ctx).apply {
                tag = "name"; textSize = 17f
                setTextColor(AppTheme.color(ctx, R.attr.axText))
                typeface = ResourcesCompat.getFont(ctx, R.font.rajdhani_bold)
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            })
            addView(TextView(ctx).apply {
                tag = "desc"
                textSize = 12f
                setTextColor(AppTheme.color(ctx, R.attr.axMuted))
                typeface = ResourcesCompat.getFont(ctx, R.font.rajdhani_medium)
                maxLines = 3; ellipsize = TextUtils.TruncateAt.END
            })
            // Gold bonus line for supercharged items. Hidden until bound.
            addView(TextView(ctx).apply {
                tag = "super"
                // Set once when the view is created, using integer division: a SUPER_BONUS_SECONDS
                // of 300 gives 5, and 90 gives 1.
                text = L.t("superPlay", FoodBonus.SUPER_BONUS_SECONDS / 60)
                textSize = 12f
                setTextColor(AppTheme.color(ctx, R.attr.axGold))
                typeface = ResourcesCompat.getFont(ctx, R.font.orbitron_bold)
                setPadding(0, parent.dp(2), 0, 0)
                visibility = View.GONE
            })
            // Tappable modifier button (opens the customise dialog)
            addView(TextView(ctx).apply {
                tag = "mods"
                text = L.t("✎ Modify")
                textSize = 13f
                setTextColor(AppTheme.color(ctx, R.attr.axPrimary))
                typeface = ResourcesCompat.getFont(ctx, R.font.rajdhani_bold)
                setBackgroundResource(R.drawable.t_card)
                setPadding(parent.dp(12), parent.dp(5), parent.dp(12), parent.dp(5))
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = parent.dp(4) }
                isClickable = true
                visibility = View.GONE
            })
        })
        // Price: a single line, left of the +/- controls.
        row.addView(TextView(ctx).apply {
            tag = "price"
            // One line stops the price from wrapping when the text column is wide.
            isSingleLine = true
            maxLines = 1
            textSize = 17f
            setTextColor(AppTheme.color(ctx, R.attr.axText))
            typeface = ResourcesCompat.getFont(ctx, R.font.orbitron_semibold)
            setPadding(parent.dp(10), 0, parent.dp(12), 0)
        })
        // − qty + add controls
        row.addView(stepBtn(ctx, parent, "minus", "−", filled = false))
        row.addView(TextView(ctx).apply {
            tag = "qty"; textSize = 18f; gravity = Gravity.CENTER
            setTextColor(AppTheme.color(ctx, R.attr.axText))
            typeface = ResourcesCompat.getFont(ctx, R.font.orbitron_bold)
            // Fixed 36 dp width keeps the plus button in the same place as the count changes
            // between short numbers.
            layoutParams = LinearLayout.LayoutParams(parent.dp(36), ViewGroup.LayoutParams.WRAP_CONTENT)
        })
        row.addView(stepBtn(ctx, parent, "plus", "+", filled = true))
        return Holder(row)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val r = rows[position]) {
            is Row.Header -> (holder.itemView as TextView).text = r.title
            is Row.Item -> {
                val item = r.item; val v = holder.itemView
                // Unavailable items are drawn at half opacity.
                v.alpha = if (item.isAvailable) 1f else 0.5f
                v.findViewWithTag<TextView>("name").text = item.name
                v.findViewWithTag<TextView>("desc").text = item.description
                // Show the supercharge perk as a bonus line; the price is left unchanged.
                v.findViewWithTag<TextView>("super").visibility =
                    if (item.isSupercharged) View.VISIBLE else View.GONE
                v.findViewWithTag<TextView>("price").text = Money.fmt(item.priceCents)
                // The quantity comes from HomeCart at bind time, so the stepper shows the cart
                // only as of this row's last bind.
                val q = HomeCart.qty(item.id)
                val minusV = v.findViewWithTag<TextView>("minus")
                val qtyV = v.findViewWithTag<TextView>("qty")
                val plusV = v.findViewWithTag<TextView>("plus")
                // Example: available with q = 0 shows only plus; available with q = 2 shows minus,
                // 2 and plus; unavailable hides minus and the count.
                minusV.visibility = if (item.isAvailable && q > 0) View.VISIBLE else View.GONE
                qtyV.visibility = if (item.isAvailable && q > 0) View.VISIBLE else View.GONE
                qtyV.text = q.toString()
                // INVISIBLE rather than GONE keeps the plus button's space, so unavailable rows
                // keep the same layout.
                plusV.visibility = if (item.isAvailable) View.VISIBLE else View.INVISIBLE

                // Items with options are always added through the customise dialog.
                val customisable = item.isAvailable && onCustomise != null && Modifiers.hasOptions(item)
                val mods = v.findViewWithTag<TextView>("mods")
                mods.visibility = if (customisable) View.VISIBLE else View.GONE
                // The listener is attached even when the button is GONE, because a gone view
                // cannot be tapped.
                TapGuard.tap(mods) { onCustomise?.invoke(item) }

                TapGuard.tap(minusV) {
                    HomeCart.removeOne(item.id)
                }
                TapGuard.tap(plusV) {
                    // A customisable item never goes straight into the cart from plus; it opens
                    // the dialog instead.
                    if (customisable) onCustomise?.invoke(item)
                    else onChange(item, 1)
                }

                // Photo: real image if configured, else a themed placeholder marked with the category
                val photo = v.findViewWithTag<FrameLayout>("photo")
                // Recycled rows still hold the previous item's photo views, so they are cleared
                // before new ones are added.
                photo.removeAllViews()
                val ctx = v.context
                val img = ImageView(ctx).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                }
                // A non-blank URL is loaded into the ImageView with a crossfade; otherwise the
                // view gets a plain themed fill.
                if (item.imageUrl.isNotBlank()) {
                    Coil.imageLoader(img.context).enqueue(ImageRequest.Builder(img.context).data(item.imageUrl).target(img)
                        .crossfade(true)
                        .build())
                }
                else img.setBackgroundColor(AppTheme.color(ctx, R.attr.axFill))
                photo.addView(img)
                if (item.imageUrl.isBlank()) {
                    // A first category word that is plain letters/digits is not shown as an icon;
                    // a neutral glyph is used instead.
                    val tag = item.category.trim().split(" ").firstOrNull().orEmpty()
                    val isRealIcon = tag.isNotEmpty() && !tag.matches(Regex("^[A-Za-z0-9&]+$"))
                    photo.addView(
                        TextView(ctx).apply {
                            // A word that fails the pattern is shown as is; otherwise a fixed
                            // fallback glyph is shown.
                            text = if (isRealIcon) tag else "\uD83C\uDF7D\uFE0F"
                            textSize = 24f; gravity = Gravity.CENTER
                            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                        }
                    )
                }

                if (item.isAvailable) {
                    TapGuard.tap(v) {
                        // Tapping the whole row only adds the first unit; once the item is in the
                        // cart, only the stepper changes the quantity.
                        if (HomeCart.qty(item.id) == 0) {
                            if (customisable) onCustomise?.invoke(item)
                            else onChange(item, 1)
                        }
                    }
                } else {
                    // An unavailable row gets no tap action: its touch listener is cleared and it
                    // is made non-clickable.
                    v.setOnTouchListener(null); v.isClickable = false
                }
            }
        }
    }

    /**
     * Holds no view references, so every bind finds its children by tag.
     */
    private class Holder(v: View) : RecyclerView.ViewHolder(v)
}
