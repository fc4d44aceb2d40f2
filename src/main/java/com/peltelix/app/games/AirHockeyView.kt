/*
 * Runs a two-player air hockey table in a single view. A ValueAnimator calls step() on every frame
 * to move the puck, bounce it off walls and paddles, and count goals. onTouchEvent moves the
 * paddles from tracked pointers, and onDraw paints the current state; all three paths share the
 * mutable fields below. Nothing moves until onSizeChanged supplies the table size, places the
 * pieces and starts the animator, and onDetachedFromWindow cancels it. Once a side reaches
 * winScore, step() stops and the next first-finger touch resets the match.
 */
package com.peltelix.app.games

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

// Two-player air hockey: first to 7 points wins.
// Left half = left player, right half = right player.
internal class AirHockeyView(context: Context) : View(context) {

    private val tableColor = Color.parseColor("#161620")
    private val lineColor = Color.parseColor("#2A2A3A")
    private val accentColor = Color.parseColor("#00F5C4")

    private val paintTable = Paint().apply { color = tableColor }
    private val paintLine = Paint().apply {
        color = lineColor
        strokeWidth = 4f
        style = Paint.Style.STROKE
        isAntiAlias = true
    }
    private val paintGoal = Paint().apply {
        color = accentColor
        strokeWidth = 6f
        style = Paint.Style.STROKE
        isAntiAlias = true
    }
    private val paintPaddle = Paint().apply {
        color = Color.WHITE
        isAntiAlias = true
    }
    private val paintPuck = Paint().apply {
        color = accentColor
        isAntiAlias = true
    }
    private val paintText = Paint().apply {
        color = Color.WHITE
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }

    /**
     * Sizes are fixed pixel values, not scaled by density; with these radii a paddle touches the
     * puck when their centres are closer than 100 px.
     */
    private val paddleRadius = 70f
    private val puckRadius = 30f
    private val goalHalfHeight = 140f
    // Fast rebounds — every hit against a paddle accelerates the puck.
    private val maxSpeed = 26f

    /**
     * Set in onSizeChanged and still 0 before layout, which step() checks so it skips frames until
     * the table exists.
     */
    private var width = 0f
    private var height = 0f

    private var leftScore = 0
    private var rightScore = 0
    /**
     * Non-null means the match is over: step() does nothing and onDraw overlays this text until a
     * touch clears it.
     */
    private var winner: String? = null
    // 7 points wins.
    private val winScore = 7

    /**
     * Puck velocity is in pixels per animator update, so game speed follows the frame rate.
     */
    private var puckX = 0f
    private var puckY = 0f
    private var puckVX = 0f
    private var puckVY = 0f

    private var leftX = 0f
    private var leftY = 0f
    private var rightX = 0f
    private var rightY = 0f

    // Track which pointer controls left/right paddle so multi-touch works
    // even when fingers cross sides.
    private var leftPointerId = MotionEvent.INVALID_POINTER_ID
    private var rightPointerId = MotionEvent.INVALID_POINTER_ID

    /**
     * Used only as a frame clock: its animated value is ignored, each update calls step(), and the
     * infinite repeat keeps it running until cancelled.
     */
    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 16
        repeatCount = ValueAnimator.INFINITE
        addUpdateListener { step() }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        width = w.toFloat()
        height = h.toFloat()
        // Score text scales with table height; a 1080 px tall view gives 97.2 px text.
        paintText.textSize = height * 0.09f
        resetPositions()
        // The guard means later size changes reposition everything and serve again without
        // starting a second animation loop.
        if (!animator.isStarted) animator.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        animator.cancel()
    }

    private fun resetPositions() {
        leftX = width * 0.15f
        leftY = height / 2f
        rightX = width * 0.85f
        rightY = height / 2f
        launchPuck(if (Random.nextBoolean()) 1 else -1)
    }

    private fun launchPuck(direction: Int) {
        puckX = width / 2f
        puckY = height / 2f
        // The angle spans about -0.3 to 0.3 rad, so serves stay near horizontal at a speed of 9;
        // at 0.3 rad the velocity is about (±8.6, 2.66).
        val angle = ((Random.nextFloat() - 0.5f) * 0.6f).toDouble()
        puckVX = direction * 9f * cos(angle).toFloat()
        puckVY = sin(angle).toFloat() * 9f
    }

    private fun step() {
        if (winner != null) return
        if (width == 0f) return

        puckX += puckVX
        puckY += puckVY

        // Bounce off top/bottom walls.
        if (puckY - puckRadius < 0) {
            puckY = puckRadius
            puckVY = -puckVY
        }
        if (puckY + puckRadius > height) {
            puckY = height - puckRadius
            puckVY = -puckVY
        }

        // Side walls — but the puck goes through the goal opening if it's centred.
        val inGoal = puckY > (height / 2f - goalHalfHeight) && puckY < (height / 2f + goalHalfHeight)
        if (puckX - puckRadius < 0) {
            if (inGoal) {
                // Past the left edge scores for the right player, and launchPuck(1) serves from
                // centre toward the scorer's side.
                rightScore++
                checkWin()
                launchPuck(1)
            } else {
                puckX = puckRadius
                puckVX = -puckVX
            }
        }
        if (puckX + puckRadius > width) {
            if (inGoal) {
                leftScore++
                checkWin()
                launchPuck(-1)
            } else {
                puckX = width - puckRadius
                puckVX = -puckVX
            }
        }

        // Paddle collisions.
        collide(leftX, leftY)
        collide(rightX, rightY)

        // Light drag so things settle if no one is hitting.
        puckVX *= 0.996f
        puckVY *= 0.996f

        // Scaling both components keeps the direction; a speed of 30 is multiplied by 26/30 and
        // comes out at exactly 26.
        val speed = Math.hypot(puckVX.toDouble(), puckVY.toDouble()).toFloat()
        if (speed > maxSpeed) {
            val scale = maxSpeed / speed
            puckVX *= scale
            puckVY *= scale
        }

        invalidate()
    }

    /**
     * Treats the paddle as fixed. An overlapping puck is moved out along the centre-to-centre line
     * to exactly touching distance. Its velocity is then replaced by that line's direction at 1.08
     * times its speed, with a floor of 7 so a slow puck still gets kicked. Speed 10 leaves at 10.8
     * and speed 2 leaves at 7.56. Paddle movement adds no momentum.
     */
    private fun collide(px: Float, py: Float) {
        val dx = puckX - px
        val dy = puckY - py
        val dist = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
        val minDist = paddleRadius + puckRadius
        // The lower bound avoids dividing by a near-zero distance when the centres coincide; in
        // that case no collision is applied.
        if (dist < minDist && dist > 0.01f) {
            val nx = dx / dist
            val ny = dy / dist
            puckX = px + nx * minDist
            puckY = py + ny * minDist
            val speed = Math.hypot(puckVX.toDouble(), puckVY.toDouble()).toFloat().coerceAtLeast(7f)
            puckVX = nx * speed * 1.08f
            puckVY = ny * speed * 1.08f
        }
    }

    /**
     * Called after each goal; setting winner makes step() return from the next frame on.
     */
    private fun checkWin() {
        if (leftScore >= winScore) winner = "Left player wins"
        if (rightScore >= winScore) winner = "Right player wins"
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawRect(0f, 0f, width, height, paintTable)
        canvas.drawLine(width / 2f, 0f, width / 2f, height, paintLine)
        canvas.drawCircle(width / 2f, height / 2f, height * 0.18f, paintLine)

        canvas.drawLine(0f, height / 2f - goalHalfHeight, 0f, height / 2f + goalHalfHeight, paintGoal)
        canvas.drawLine(width, height / 2f - goalHalfHeight, width, height / 2f + goalHalfHeight, paintGoal)

        canvas.drawText("$leftScore", width * 0.25f, height * 0.14f, paintText)
        canvas.drawText("$rightScore", width * 0.75f, height * 0.14f, paintText)

        canvas.drawCircle(leftX, leftY, paddleRadius, paintPaddle)
        canvas.drawCircle(rightX, rightY, paddleRadius, paintPaddle)
        canvas.drawCircle(puckX, puckY, puckRadius, paintPuck)

        winner?.let { msg ->
            val old = paintText.textSize
            paintText.textSize = height * 0.1f
            canvas.drawText(msg, width / 2f, height / 2f, paintText)
            paintText.textSize = height * 0.06f
            canvas.drawText("Tap to play again", width / 2f, height / 2f + height * 0.10f, paintText)
            paintText.textSize = old
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only the first finger down resets a finished match, and the early return means that
        // finger is not given a paddle.
        if (winner != null && event.actionMasked == MotionEvent.ACTION_DOWN) {
            winner = null
            leftScore = 0
            rightScore = 0
            resetPositions()
            return true
        }
        when (event.actionMasked) {
            // A new finger claims the paddle for the half it lands on, but only if that paddle is
            // free; a second finger on an occupied half controls nothing until it is lifted and
            // put down again.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val idx = event.actionIndex
                val id = event.getPointerId(idx)
                val x = event.getX(idx)
                if (x < width / 2f && leftPointerId == MotionEvent.INVALID_POINTER_ID) {
                    leftPointerId = id
                } else if (x >= width / 2f && rightPointerId == MotionEvent.INVALID_POINTER_ID) {
                    rightPointerId = id
                }
            }
            // Move events report every pointer, so each one is matched against both paddle ids.
            MotionEvent.ACTION_MOVE -> {
                for (i in 0 until event.pointerCount) {
                    val id = event.getPointerId(i)
                    // Paddles stay inside the table and keep puckRadius away from the centre line;
                    // on a 1920 px width, left x runs 70..930 and right x runs 990..1850.
                    val x = event.getX(i).coerceIn(paddleRadius, width - paddleRadius)
                    val y = event.getY(i).coerceIn(paddleRadius, height - paddleRadius)
                    if (id == leftPointerId) {
                        leftX = x.coerceAtMost(width / 2f - puckRadius)
                        leftY = y
                    }
                    if (id == rightPointerId) {
                        rightX = x.coerceAtLeast(width / 2f + puckRadius)
                        rightY = y
                    }
                }
            }
            // Only the paddle owned by the lifted pointer is freed, so a new touch can claim it.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                val id = event.getPointerId(event.actionIndex)
                if (id == leftPointerId) leftPointerId = MotionEvent.INVALID_POINTER_ID
                if (id == rightPointerId) rightPointerId = MotionEvent.INVALID_POINTER_ID
            }
            MotionEvent.ACTION_CANCEL -> {
                leftPointerId = MotionEvent.INVALID_POINTER_ID
                rightPointerId = MotionEvent.INVALID_POINTER_ID
            }
        }
        // Always consuming the event keeps the rest of the gesture coming to this view.
        return true
    }
}
