/*
 * Shows a centred confirmation dialog over an activity and closes it on its own after a set time.
 * `show` and `back` only choose the text and duration, then hand off to `card`, which builds the
 * views, shows the dialog and starts three animations and a close timer at once. The card pops in,
 * `TickView` draws a ring and then a tick as its `progress` goes from 0 to 1, and the bottom bar
 * shrinks. `close` is reached either from the timer or from a tap on the frame, fades the card out
 * and then dismisses the dialog.
 */
package com.peltelix.app.ui

import android.animation.ValueAnimator
import android.app.Activity
import android.app.Dialog
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.peltelix.app.R

import kotlin.math.hypot

/**
 * Centred confirmation card: an animated check tick, a title, a line of text,
 * an optional gold line and a countdown bar that shrinks until the card closes.
 * Tapping the dimmed backdrop closes it early.
 */
object OrderSentCard {
    // Default display time of the order-sent card.
    const val SHOW_MS = 3500L

    /**
     * `queued` picks between the two sub-lines, and a zero or negative `bonusMinutes` leaves the
     * gold line out.
     */
    fun show(activity: Activity, bonusMinutes: Int, queued: Boolean) {
        card(
            activity = activity,
            title = L.t("ORDER SENT"),
            subText = L.t(
                if (queued) "It will reach the kitchen as soon as the table is back online"
                else "Your order is on its way to the kitchen"
            ),
            // Gold line only when game time was actually added.
            goldText = if (bonusMinutes > 0) L.t("+{0} min game time added", bonusMinutes)
                       else null,
            showMs = SHOW_MS,
        )
    }

    /** Reassurance card telling the customer the screen is back and that
     *  their remaining play time is kept. */
    fun back(activity: Activity) {
        // It stays up for 4500 ms, a second longer than `SHOW_MS`.
        card(
            activity = activity,
            title = L.t("WE'RE BACK"),
            subText = L.t("Sorry about that, the screen was updating for a moment."),
            goldText = L.t("Any play time left is still here."),
            showMs = 4500L,
        )
    }

    /** `goldText` is nullable — when null the gold line is omitted. */
    private fun card(
        activity: Activity,
        title: String,
        subText: String,
        goldText: String?,
        showMs: Long,
    ) {
        // Returns without showing anything while the activity is finishing or destroyed, since no
        // dialog can be attached to it then.
        if (activity.isFinishing || activity.isDestroyed) return
        val d = activity.resources.displayMetrics.density
        val color = AppTheme.color(activity, R.attr.axPrimary)

        val dlg = Dialog(activity)
        val card = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            // Bottom padding is zero so the countdown bar sits flush on the card's lower edge.
            setPadding(cardPx(d, 32), cardPx(d, 28), cardPx(d, 32), 0)
            background = GradientDrawable().apply {
                setColor(AppTheme.color(activity, R.attr.axCard))
                cornerRadius = 24f * d
                setStroke(cardPx(d, 1), AppTheme.color(activity, R.attr.axBorder))
            }
            // Clips children to the rounded background, so the full-width bar's ends follow the
            // 24dp corners.
            clipToOutline = true
        }
        val tick = TickView(activity, color)
        card.addView(tick, LinearLayout.LayoutParams(cardPx(d, 110), cardPx(d, 110)))

        val header = TextView(activity).apply {
            text = title
            textSize = 24f
            letterSpacing = 0.05f
            gravity = Gravity.CENTER
            setTextColor(AppTheme.color(activity, R.attr.axText))
            typeface = ResourcesCompat.getFont(activity, R.font.orbitron_bold)
            setPadding(0, cardPx(d, 14), 0, cardPx(d, 4))
        }
        card.addView(header)

        val sub = TextView(activity).apply {
            text = subText
            textSize = 17f
            gravity = Gravity.CENTER
            setTextColor(AppTheme.color(activity, R.attr.axMuted))
            typeface = ResourcesCompat.getFont(activity, R.font.rajdhani_medium)
        }
        card.addView(sub)

        // Optional gold line, omitted when goldText == null.
        if (goldText != null) {
            val gold = TextView(activity).apply {
                text = goldText
                textSize = 17f
                gravity = Gravity.CENTER
                setTextColor(AppTheme.color(activity, R.attr.axGold))
                typeface = ResourcesCompat.getFont(activity, R.font.rajdhani_bold)
                setPadding(0, cardPx(d, 6), 0, 0)
            }
            card.addView(gold)
        }

        // A left pivot makes the `scaleX` animation shrink the bar towards its start edge.
        val bar = View(activity).apply { setBackgroundColor(color); pivotX = 0f }
        card.addView(
            bar,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                cardPx(d, 5),
            ).apply {
                topMargin = cardPx(d, 22)
                // The negative margins cancel the card's 32dp side padding, so the bar runs edge
                // to edge.
                marginStart = -cardPx(d, 32)
                marginEnd = -cardPx(d, 32)
            },
        )

        // Wrap the card in a full-screen frame: centred, and tapping the dim
        // backdrop around it dismisses.
        val frame = FrameLayout(activity).also {
            it.addView(
                card,
                FrameLayout.LayoutParams(
                    cardPx(d, 440),
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER,
                ),
            )
        }
        dlg.setContentView(frame)
        // Back presses and outside touches can't cancel the dialog, so it closes only through
        // `close`.
        dlg.setCancelable(false)
        dlg.window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.55f)
        }
        frame.setOnClickListener { close(dlg, card) }

        // The card starts transparent and at 70% scale so the pop-in animation grows it from
        // there.
        card.alpha = 0f; card.scaleX = 0.7f; card.scaleY = 0.7f
        // If `show` throws, the method returns before any animation or close timer is started.
        if (runCatching { dlg.show() }.isFailure) return
        card.animate().alpha(1f).scaleX(1f).scaleY(1f)
            .setDuration(450L).setInterpolator(OvershootInterpolator(1.6f)).start()
        // The tick animation starts 100 ms after the pop-in and runs for 950 ms, feeding 0..1 into
        // `TickView.progress`.
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 950L; startDelay = 100L; interpolator = DecelerateInterpolator()
            addUpdateListener { tick.progress = it.animatedValue as Float }
        }.start()
        // The bar waits 400 ms and then runs for `showMs - 500`, so it reaches zero 100 ms before
        // the timer closes the card. With 3500 ms it runs from 400 to 3400 ms, and the close
        // starts at 3500 ms.
        bar.animate().scaleX(0f).setStartDelay(400L)
            .setDuration(showMs - 500L).setInterpolator(LinearInterpolator()).start()
        frame.postDelayed({ close(dlg, card) }, showMs)
    }

    private fun close(dlg: Dialog, card: View) {
        // After an early tap has already dismissed the dialog, the later timer call stops here.
        // For example, a tap at 1000 ms dismisses at about 1450 ms, and the call at 3500 ms does
        // nothing.
        if (!dlg.isShowing) return
        card.animate().alpha(0f).scaleX(0.96f).scaleY(0.96f)
            .setStartDelay(0L).setDuration(450L)
            .withEndAction { runCatching { dlg.dismiss() } }.start()
    }

    private class TickView(ctx: android.content.Context, color: Int) : View(ctx) {
        /**
         * Each assignment redraws the view, so the animator drives the drawing directly.
         */
        var progress = 0f
            set(v) { field = v; invalidate() }
        private val d = ctx.resources.displayMetrics.density
        private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 5f * d; strokeCap = Paint.Cap.ROUND
            this.color = color
            // Keeps the RGB of the colour and replaces its alpha byte with a fixed value, so the
            // glow is a translucent copy of the ring colour.
            setShadowLayer(10f * d, 0f, 0f, color and 0x00FFFFFF or 0x88000000.toInt())
        }
        /**
         * Copies the ring paint, with its colour, round cap and shadow, and only thickens the
         * stroke and rounds the joins.
         */
        private val check = Paint(ring).apply { strokeWidth = 7f * d; strokeJoin = Paint.Join.ROUND }
        /**
         * Software rendering is used so the shadow layer shows on arc and path strokes.
         */
        init { setLayerType(LAYER_TYPE_SOFTWARE, null) }

        override fun onDraw(c: Canvas) {
            val size = minOf(width, height).toFloat()
            // Insets the radius by 10dp so the stroke and its glow stay inside the view.
            val r = size / 2f - 10f * d
            val cx = width / 2f
            val cy = height / 2f
            // First 63% of progress draws the ring, the rest traces the tick.
            val ringPhase = (progress / 0.63f).coerceIn(0f, 1f)
            // The arc starts at the top (−90°) and sweeps clockwise. For example, progress 0.5
            // gives ringPhase 0.79, which is about 286°.
            c.drawArc(RectF(cx - r, cy - r, cx + r, cy + r), -90f, 360f * ringPhase, false, ring)
            val tickPhase = ((progress - 0.63f) / 0.37f).coerceIn(0f, 1f)
            // Nothing more is drawn until progress passes 0.63.
            if (tickPhase <= 0f) return
            val u = size / 100f
            val left = cx - 50f * u
            val top = cy - 50f * u
            // Tick points on a 100x100 grid, as x/y pairs.
            val pts = floatArrayOf(30f, 52f, 45f, 66f, 71f, 37f).let {
                // Scales the 100-unit grid by `u` and adds `left` to x values (even indices) and
                // `top` to y values (odd indices), centring the grid on the view.
                FloatArray(6) { i -> it[i] * u + if (i % 2 == 0) left else top }
            }
            val a = hypot(pts[2] - pts[0], pts[3] - pts[1])
            val b = hypot(pts[4] - pts[2], pts[5] - pts[3])
            // The visible length is the share of both strokes' total length. At size 100 px, a ≈
            // 20.5 and b ≈ 38.9; a tickPhase of 0.5 gives len ≈ 29.7, so the first stroke is
            // complete and t2 ≈ 0.24.
            var len = (a + b) * tickPhase
            val path = Path().apply { moveTo(pts[0], pts[1]) }
            val t1 = minOf(1f, len / a)
            path.lineTo(pts[0] + (pts[2] - pts[0]) * t1, pts[1] + (pts[3] - pts[1]) * t1)
            len -= a
            // The second stroke is drawn only once the first is fully covered.
            if (len > 0f) {
                val t2 = minOf(1f, len / b)
                path.lineTo(pts[2] + (pts[4] - pts[2]) * t2, pts[3] + (pts[5] - pts[3]) * t2)
            }
            c.drawPath(path, check)
        }
    }

    /**
     * The conversion truncates, so 5dp at density 1.5 becomes 7 px.
     */
    private fun cardPx(d: Float, dp: Int) = (dp * d).toInt()
}
