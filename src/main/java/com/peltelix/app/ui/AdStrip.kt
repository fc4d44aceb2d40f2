/*
 * Rotates sponsored messages on the main thread, showing only ads whose placements overlap this
 * strip's set. Callers pass the full ad list to show, which keeps the matching ads and, if they
 * changed, cancels any queued step and runs one immediately. Each step fills the three text views
 * from one ad and reposts itself after that ad's duration. The strip stays hidden while nothing
 * matches.
 */
package com.peltelix.app.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.peltelix.app.cloud.Cloud

/**
 * Advert strip that rotates the sponsored messages whose placements match this strip's.
 * A big strip stacks tag, brand and headline vertically; a small one is a single rounded row.
 */
class AdStrip(
    ctx: Context,
    private val placements: Set<String>,
    private val big: Boolean = false,
) : LinearLayout(ctx) {

    private val density = resources.displayMetrics.density
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Never reset, so after a list change the rotation resumes at adIndex modulo the new size.
     */
    private var adIndex = 0
    private var list: List<Cloud.Ad> = emptyList()
    private val tagView = TextView(ctx)
    private val brand = TextView(ctx)
    private val line = TextView(ctx)

    init {
        orientation = if (big) VERTICAL else HORIZONTAL
        gravity = Gravity.CENTER
        if (!big) {
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#1AFFFFFF")); cornerRadius = 12 * density
            }
            setPadding((14 * density).toInt(), (8 * density).toInt(), (14 * density).toInt(), (8 * density).toInt())
        }
        tagView.apply {
            textSize = if (big) 14f else 10f
            setTextColor(Color.parseColor("#B0FFFFFF"))
            letterSpacing = 0.12f
        }
        brand.apply {
            textSize = if (big) 54f else 16f
            setTextColor(Color.WHITE)
            setTypeface(typeface, Typeface.BOLD)
            setPadding(if (big) 0 else (12 * density).toInt(), if (big) (12 * density).toInt() else 0, (12 * density).toInt(), 0)
        }
        line.apply {
            textSize = if (big) 28f else 14f
            setTextColor(Color.parseColor("#E6FFFFFF"))
            if (big) gravity = Gravity.START
            maxLines = if (big) 3 else 1; ellipsize = TextUtils.TruncateAt.END
        }
        if (big) {
            val col = LinearLayout(ctx).apply {
                orientation = VERTICAL; gravity = Gravity.START
                addView(tagView); addView(brand); addView(line)
            }
            addView(col, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        } else {
            addView(tagView); addView(brand); addView(line)
        }
        // Stays hidden until a step finds at least one matching ad.
        visibility = GONE
    }

    /** Keeps the ads meant for this strip's placements and restarts the rotation if they changed. */
    fun show(ads: List<Cloud.Ad>) {
        // Keeps the incoming order, which the id comparison below depends on.
        val mine = ads.filter { a -> a.placements.any { it in placements } }
        val sameIds = mine.map { it.id } == list.map { it.id }
        // Returns early only when both the id order and the ads themselves are equal, so repeated
        // identical calls don't reset the current ad's timer.
        if (sameIds && mine == list) return
        list = mine
        // Removing the queued step first keeps a single rotation chain alive.
        handler.removeCallbacks(next); next.run()
    }

    fun hasAds() = list.isNotEmpty()

    private val next: Runnable = object : Runnable {
        override fun run() {
            if (list.isEmpty()) { visibility = GONE; return }
            // With adIndex 5 and three ads, this shows list[2] and advances the counter to 6.
            val ad = list[adIndex % list.size]; adIndex++
            tagView.text = L.t("SPONSORED")
            brand.text = ad.brand
            val headline = Cloud.adHeadline(ad)
            // A blank headline hides its row instead of leaving an empty line.
            line.text = headline; line.visibility = if (headline.isNotBlank()) VISIBLE else GONE
            visibility = VISIBLE
            handler.postDelayed(this, ad.seconds * 1000L)
        }
    }

    /**
     * Cancels the queued step so the handler stops updating a detached view.
     */
    override fun onDetachedFromWindow() { handler.removeCallbacks(next); super.onDetachedFromWindow() }
}
