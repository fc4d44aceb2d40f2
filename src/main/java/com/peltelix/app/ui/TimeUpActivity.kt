/*
 * Shows a full-screen modal over a paused game where the player can order food, pay by card for
 * more time, go back to the game or leave, and it falls back on its own after two minutes.
 * onCreate starts a coroutine that watches the credit balance, builds the view tree in code,
 * starts the countdown and, when paid top-ups are enabled, arms the card reader. A tile tap goes
 * to instructPayment, which credits a tier; no payment path resumes the game itself, because the
 * balance observer sees the increase and calls resumeGame once. resumeGame and goToMainMenu are
 * the two exits, and onDestroy cancels the coroutines and disarms the reader.
 */
package com.peltelix.app.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.peltelix.app.R
import com.peltelix.app.cloud.Cloud
import com.peltelix.app.credit.CreditRepository
import com.peltelix.app.credit.CreditTier
import com.peltelix.app.lock.SoftLock
import com.peltelix.app.payment.NayaxManager
import com.peltelix.app.util.KioskLockdown
import com.peltelix.app.util.Money

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * TimeUpActivity — modal shown over a paused game.
 *
 * Shown when:
 *   (a) Play time has run out          →  EXTRA_EARLY = false
 *   (b) Opened early with time left    →  EXTRA_EARLY = true
 *
 * Offers a food-order chip and, when paid top-ups are enabled, card-payment
 * tiles. A paid tier is credited via the repository; the balance observer
 * sees the rising balance and resumes the game.
 *   PRODUCTION  →  the card reader is asked for the tier's amount.
 *   SIMULATION  →  the tier is credited directly.
 *
 * A two-minute countdown then resumes the game (early) or returns to the
 * main menu.
 */
class TimeUpActivity : AppCompatActivity() {

    /**
     * Intent extra keys read by this activity: EXTRA_EARLY selects the paused-with-time-left mode,
     * and EXTRA_GAME_PACKAGE names the package resumeGame returns to; without it, resuming falls
     * back to the main menu.
     */
    companion object {
        const val EXTRA_EARLY        = "early"
        const val EXTRA_GAME_PACKAGE = "game_package"
    }

    /**
     * Main-thread scope with a SupervisorJob, so one failing child coroutine does not cancel its
     * siblings, such as the balance observer; onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Assigned in buildUI; the countdown's onTick writes to it, so buildUI must run before
     * startAutoReturnTimer.
     */
    private lateinit var tvCountdown:   TextView
    /**
     * Nullable status line written by the balance observer, the payment flow and onResume; the
     * safe calls drop a write that arrives before buildUI has set it.
     */
    private var textPayStatusView: TextView? = null
    private lateinit var creditRepo:    CreditRepository

    /**
     * Kept so resumeGame, goToMainMenu and onDestroy can cancel it; onFinish replaces it when it
     * restarts the countdown.
     */
    private var countDownTimer: android.os.CountDownTimer? = null

    // True when opened while the player still has time left (game paused)
    private val early: Boolean get() = intent.getBooleanExtra(EXTRA_EARLY, false)

    // ── Lifecycle ──
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableImmersiveMode()
        KioskLockdown.installStickyBarListener(this)

        // Keeps the screen awake and lets the modal show over the lock screen for the whole
        // countdown.
        window.addFlags(
            android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        )

        // Built from the application context rather than the activity; the observer and both
        // payment branches share this one instance.
        creditRepo = CreditRepository(applicationContext)

        // Watch balance — auto-resume the moment a payment is credited
        scope.launch {
            // The first emission only records a baseline, so an existing balance never counts as a
            // payment; for example, a baseline of 0 followed by 600 after a ten-minute tier gives
            // 600 > 0 and resumes the game. A null credit counts as 0.
            creditRepo.creditFlow.collect { credit ->
                val now = credit?.balanceSeconds ?: 0L
                if (baselineBalanceSecs == null) {
                    baselineBalanceSecs = now        // record balance on first emission
                    return@collect
                }
                // A successful payment raises the balance; later emissions must
                // not trigger a second resume.
                if (!successHandled && now > baselineBalanceSecs!!) {
                    // Set before the waits below, so balance emissions during the wait cannot
                    // start a second resume.
                    successHandled = true
                    textPayStatusView?.text = L.t("✓ Time added — resuming game...")
                    while (FoodBonus.menuOpen) delay(300)   // hold resume while the food menu is open
                    // Keeps the success message on screen for at least 800 ms before resumeGame
                    // finishes the activity.
                    delay(800)
                    resumeGame()
                }
            }
        }

        // buildUI must come first because the timer's ticks write into tvCountdown, which buildUI
        // creates.
        buildUI()
        startAutoReturnTimer()

        // Arm the card reader only when paid top-ups are enabled.
        if (Cloud.buyTimeOn()) {
            // Armed only if top-ups were enabled at creation; onDestroy always disarms the reader.
            NayaxManager.armBillAcceptance()
        }

    }

    // ── UI Construction ──
    private fun font(resId: Int): Typeface? = androidx.core.content.res.ResourcesCompat.getFont(this, resId)
    /**
     * Builds the whole hierarchy in code, with dp sizes turned into pixels by density; for
     * example, 680 dp at density 2.0 gives a 1360 px card. The feature flags are read once here,
     * so the visible sections do not change while the screen is open.
     */
    @SuppressLint("SetTextI18n")
    private fun buildUI() {
        val cardW = (680 * resources.displayMetrics.density).toInt()
        val pad   = (36  * resources.displayMetrics.density).toInt()

        val root = FrameLayout(this)
        // An alpha of 235 out of 255 leaves the card's backdrop about 92% opaque.
        root.setBackgroundColor(Color.argb(235, 17, 17, 23))  // semi-transparent dark

        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity     = Gravity.CENTER
            setPadding(pad, pad, pad, pad)
            background  = ContextCompat.getDrawable(this@TimeUpActivity, R.drawable.payment_card_bg)
            layoutParams = FrameLayout.LayoutParams(cardW,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
        }

        // Heading
        TextView(this).apply {
            text = if (early) L.t("ADD MORE TIME") else L.t("TIME'S UP")
            textSize = 24f
            setTextColor(Color.parseColor("#E5FFFF"))
            typeface = font(R.font.orbitron_bold)
            letterSpacing = 0.06f
            gravity = Gravity.CENTER
        }.also { card.addView(it) }

        // Subheading
        TextView(this).apply {
            val foodOn = Cloud.foodOn()
            val buyOn  = Cloud.buyTimeOn()
            // Branch order matters: the early-without-food case is tested before plain early. For
            // example, early=false, foodOn=true and buyOn=false skip the first three branches and
            // the buyOn branch, so the else text is shown.
            text = when {
                early && !foodOn -> L.t(if (buyOn) "Your game is paused. Pay to keep playing."
                                        else "Your game is paused.")
                early -> if (buyOn)
                    L.t("Your game is paused. Order food or pay to keep playing.")
                else L.t("Your game is paused. Order food to earn more play time.")
                !foodOn -> L.t(if (buyOn) "Pay to keep playing" else "Ask our staff for more play time")
                buyOn   -> L.t("Order food to earn more play time, or pay to keep playing")
                else    -> L.t("Order food to earn more play time")
            }
            textSize = 16f
            setTextColor(Color.parseColor("#7B879D"))
            typeface = font(R.font.rajdhani_medium)
            gravity = Gravity.CENTER
            setPadding(0, (8 * resources.displayMetrics.density).toInt(), 0, 0)
        }.also { card.addView(it) }


        val density = resources.displayMetrics.density

        // "OR PAY TO PLAY" divider (only shown when the payment tiles are present)
        val buyOn = Cloud.buyTimeOn()
        TextView(this).apply {
            // The "OR" wording is used only when the food chip above it is visible.
            text = L.t(if (Cloud.foodOn()) "OR PAY TO PLAY" else "PAY TO PLAY")
            visibility = if (buyOn) View.VISIBLE else View.GONE
            textSize = 13f
            setTextColor(Color.parseColor("#7B879D"))
            typeface = font(R.font.orbitron_semibold)
            letterSpacing = 0.1f
            gravity = Gravity.CENTER
            setPadding(0, (18 * density).toInt(), 0, 0)
        }.also { card.addView(it) }

        // ── "Order Food & Drink" chip — bigger CTA that opens the order panel ──
        TextView(this).apply {
            visibility = if (Cloud.foodOn()) View.VISIBLE else View.GONE
            val main = "🍔 Order Food & Drink"
            val sub  = FoodBonus.longRule()              // bonus rule shown in smaller text
            val full = SpannableString("$main\n$sub")
            // The span starts just after the newline at main.length + 1, so only the rule line
            // shrinks, from 22 sp to 15.4 sp. Both lengths are counted in the same UTF-16 units,
            // so the emoji does not move the offset.
            full.setSpan(RelativeSizeSpan(0.7f), main.length + 1, full.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            text = full
            textSize = 22f
            setTextColor(Color.WHITE)
            typeface = font(R.font.rajdhani_bold)
            gravity = Gravity.CENTER
            setBackgroundResource(R.drawable.bg_chip_food)
            setPadding((20 * density).toInt(), (16 * density).toInt(),
                       (20 * density).toInt(), (16 * density).toInt())
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = (22 * density).toInt() }
            isFocusable = true
            TapGuard.tap(this) { openFoodMenu() }   // opens the order panel
        }.also { card.addView(it) }

        // Card-payment hint
        TextView(this).apply {
            text = L.t("💳  Card payment")
            visibility = if (buyOn) View.VISIBLE else View.GONE
            textSize = 15f
            setTextColor(AppTheme.color(this@TimeUpActivity, R.attr.axPrimary))
            typeface = font(R.font.rajdhani_semibold)
            gravity = Gravity.CENTER
            setPadding(0, (6 * resources.displayMetrics.density).toInt(), 0, 0)
        }.also { card.addView(it) }

        // Tiles
        val tileRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity     = Gravity.CENTER
            setPadding(0, (14 * resources.displayMetrics.density).toInt(), 0, 0)
        }
        // Makes one tile for each of the first three tiers with an empty label, so no label row
        // appears. The row is always built but is attached only when buyOn is true.
        CreditTier.values().take(3).forEach { tier ->
            tileRow.addView(buildTile("", tier))
        }
        if (buyOn) card.addView(tileRow)

        // Payment status text (empty initially)
        TextView(this).apply {
            textSize = 15f
            setTextColor(Color.parseColor("#7B879D"))
            typeface = font(R.font.rajdhani_medium)
            gravity  = Gravity.CENTER
            setPadding(0, (20 * resources.displayMetrics.density).toInt(), 0, 0)
        }.also { tv ->
            textPayStatusView = tv
            card.addView(tv)
        }

        // Auto-return countdown
        TextView(this).apply {
            textSize = 14f
            setTextColor(Color.parseColor("#7B879D"))
            typeface = font(R.font.rajdhani_medium)
            gravity  = Gravity.CENTER
            setPadding(0, (16 * resources.displayMetrics.density).toInt(), 0, 0)
        }.also { tv ->
            tvCountdown = tv
            card.addView(tv)
        }

        // "Back to Game" button — only shown when opened early (early=true)
        if (early) {
            TextView(this).apply {
                text = L.t("▶  BACK TO GAME")
                textSize = 20f
                setTextColor(Color.WHITE)
                typeface = font(R.font.rajdhani_bold)
                gravity = Gravity.CENTER
                setBackgroundResource(R.drawable.bg_chip_exit)
                val p = (20 * resources.displayMetrics.density).toInt()
                val pv = (14 * resources.displayMetrics.density).toInt()
                setPadding(p, pv, p, pv)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = (18 * resources.displayMetrics.density).toInt() }
                isFocusable = true
                TapGuard.tap(this) { resumeGame() }
            }.also { btn -> card.addView(btn) }
        }

        // Quiet escape hatch — leaves the game and returns to the main menu.
        // De-emphasised (small, muted) so it reads as a way out, not an offer.
        TextView(this).apply {
            text = L.t("←  LEAVE GAME")
            textSize = 14f
            setTextColor(Color.parseColor("#7B879D"))
            typeface = font(R.font.rajdhani_semibold)
            letterSpacing = 0.04f
            gravity = Gravity.CENTER
            val p = (10 * resources.displayMetrics.density).toInt()
            setPadding(p, (16 * resources.displayMetrics.density).toInt(), p, p)
            isFocusable = true
            // Always offered, in both modes; goToMainMenu stops the overlay and clears the active
            // game.
            TapGuard.tap(this) { goToMainMenu() }
        }.also { btn -> card.addView(btn) }

        root.addView(card)
        setContentView(root)
    }

    @SuppressLint("SetTextI18n")
    private fun buildTile(tierLabel: String, tier: CreditTier): LinearLayout {
        val density = resources.displayMetrics.density
        return LinearLayout(this).apply {
            orientation  = LinearLayout.VERTICAL
            gravity      = Gravity.CENTER
            val p = (18 * density).toInt()
            setPadding(p, p, p, p)
            background   = ContextCompat.getDrawable(context, R.drawable.payment_tile_bg)
            isClickable  = true
            isFocusable  = true
            layoutParams = LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                setMargins((8 * density).toInt(), 0, (8 * density).toInt(), 0)
            }

            TapGuard.tap(this) { instructPayment(tier) }

            // optional label above the duration
            if (tierLabel.isNotBlank()) {
                TextView(context).apply {
                    text          = tierLabel
                    textSize      = 10f
                    setTextColor(Color.parseColor("#7B879D"))
                    typeface      = font(R.font.orbitron_semibold)
                    letterSpacing = 0.08f
                    gravity       = Gravity.CENTER
                }.also { addView(it) }
            }

            // main duration text (clock icon + duration in accent colour)
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity     = Gravity.CENTER_VERTICAL
                setPadding(0, if (tierLabel.isBlank()) 0 else (8 * density).toInt(), 0, 0)

                // Clock icon
                ImageView(context).apply {
                    setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_clock))
                    val size = (16 * density).toInt()
                    layoutParams = LinearLayout.LayoutParams(size, size)
                    imageTintList = android.content.res.ColorStateList.valueOf(
                        AppTheme.color(context, R.attr.axPrimary)
                    )
                }.also { addView(it) }

                // Integer division keeps whole minutes: 900 s shows 15, 90 s shows 1 and drops the
                // extra 30 s, and 45 s gives 0, so it falls back to "45s".
                val mins = tier.seconds / 60
                TextView(context).apply {
                    text      = if (mins > 0) L.t("minShort", mins) else "${tier.seconds}s"
                    textSize  = 19f
                    setTextColor(Color.parseColor("#E5FFFF"))
                    typeface  = font(R.font.orbitron_bold)
                    setPadding((5 * density).toInt(), 0, 0, 0)
                }.also { addView(it) }
            }.also { addView(it) }

            // price in amber
            TextView(context).apply {
                text     = Money.fmt(tier.cents)
                textSize = 16f
                setTextColor(Color.parseColor("#FFC61A"))
                typeface = font(R.font.orbitron_bold)
                setPadding(0, (6 * density).toInt(), 0, 0)
            }.also { addView(it) }
        }
    }

    // ── Food menu ──
    private var foodLaunching = false
    /**
     * The flag blocks a second launch for 1.2 s; on failure both the flag and FoodBonus.menuOpen
     * are reset and a toast is shown instead.
     */
    private fun openFoodMenu() {
        if (foodLaunching) return   // guard a rapid double-tap
        foodLaunching = true
        // Cleared by time rather than on return, so the chip works again 1.2 s later whether or
        // not the panel opened.
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({ foodLaunching = false }, 1200)
        android.util.Log.d("FoodMenu", "opening order panel from TimeUp")
        try {
            val intent = SoftLock.panel(this, InGameMenuActivity::class.java).apply {
                putExtra("from_timeup", true)   // marks the menu as opened from this screen
                // CLEAR_TASK is added only when the device is not pinned; NEW_TASK is always set,
                // and Android needs it for CLEAR_TASK to take effect.
                addFlags(
                    (if (SoftLock.isPinned(this@TimeUpActivity)) 0
                     else Intent.FLAG_ACTIVITY_CLEAR_TASK) or
                    Intent.FLAG_ACTIVITY_NEW_TASK
                )
            }
            startActivity(intent)
        } catch (e: Exception) {
            android.util.Log.e("FoodMenu", "could not open order panel: ${e.message}")
            // Clearing this stops the balance observer and the countdown's onFinish from waiting
            // on a menu that never opened.
            FoodBonus.menuOpen = false
            foodLaunching = false
            android.widget.Toast.makeText(this, L.t("Food menu unavailable right now"), android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    // ── Card-payment flow ──
    @SuppressLint("SetTextI18n")
    private fun instructPayment(tier: CreditTier) {
        // Only the decline callback clears this flag, so after a success or in simulation, further
        // tile taps are ignored until the screen closes.
        if (paymentInFlight) return                 // a charge is already in progress — ignore re-taps
        paymentInFlight = true
        if (NayaxManager.SIMULATION_MODE) {
            // Simulation: credit the tier directly.
            textPayStatusView?.text = L.t("💳 Processing…")
            scope.launch {
                creditRepo.addCredit(tier, "TOPUP_CARD")
                // The balance observer (scope.launch in onCreate) sees the rising
                // balance and resumes the game via resumeGame().
            }
        } else {
            textPayStatusView?.text = L.t("tapPay", tier.label)
            // The success callback credits the tapped tier and leaves resuming to the observer;
            // the decline callback clears the in-flight flag so another tile can be tried.
            NayaxManager.setCallbacks(
                { cents ->
                    scope.launch {
                        creditRepo.addCredit(tier, "TOPUP_CARD")
                    }
                    // Balance observer handles resumeGame()
                },
                {
                    paymentInFlight = false
                    textPayStatusView?.text = L.t("✗ Payment declined. Please try again.")
                }
            )
            // The callbacks are registered before the request so an immediate reader result finds
            // them in place.
            NayaxManager.requestPayment(tier.cents)
        }
    }

    // ── Resume game ──
    private fun resumeGame() {
        // Cancelled first so onFinish cannot fire into a finishing activity.
        countDownTimer?.cancel()
        val returnPkg = intent.getStringExtra(EXTRA_GAME_PACKAGE)
        if (returnPkg != null) {
            // Flags the return on MainActivity and the shared view model before the timer restarts
            // for the resumed session.
            MainActivity.setReturningToGame(true)
            MainViewModel.instance?.apply {
                gameSessionActive = true
                lastGamePackage = returnPkg
            }
            // The resumed play is a new session: its record and the play timer start.
            MainViewModel.instance?.startSession()
            // The activity finishes at once, the overlay starts 3 s later, and the broadcast
            // follows 0.5 s after that, about 3.5 s in all; the application context is used
            // because the activity is gone by then.
            finish()
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                OverlayService.start(applicationContext, returnPkg)
                android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                    applicationContext.sendBroadcast(
                        Intent("com.peltelix.SET_GAME").apply {
                            // Limits delivery of the broadcast to receivers in this app's own
                            // package.
                            setPackage(applicationContext.packageName)
                            putExtra("package", returnPkg)
                        }
                    )
                }, 500)
            }, 3000)
            return
        }
        goToMainMenu()
    }

    // ── Auto-return timer ──
    private fun startAutoReturnTimer() {
        // Runs for 120 000 ms, ticking each second; for example, ms = 95000 gives s = 95, m = 1
        // and r = 35, shown as "1:35".
        countDownTimer = object : android.os.CountDownTimer(120000L, 1000) {
            override fun onTick(ms: Long) {
                val s = ms / 1000
                val m = s / 60
                val r = s % 60
                tvCountdown.text = if (early) L.t("backIn", "%d:%02d".format(m, r))
                                   else       L.t("returning", "%d:%02d".format(m, r))
            }
            override fun onFinish() {
                // Restarting gives a full new two minutes each time the menu is still open at
                // expiry.
                if (FoodBonus.menuOpen) { startAutoReturnTimer(); return }   // never yank away mid-order
                if (early) resumeGame()
                else       goToMainMenu()
            }
        }.start()
    }

    /**
     * Stops the overlay and clears the active game before leaving. CLEAR_TOP with SINGLE_TOP
     * reuses an existing MainActivity and removes the activities above it.
     */
    private fun goToMainMenu() {
        countDownTimer?.cancel()
        OverlayService.stop(this)
        MainViewModel.instance?.clearActiveGame()
        startActivity(Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        })
        finish()
    }

    // Show any notice left by the order panel when returning here.
    override fun onResume() {
        super.onResume()
        enableImmersiveMode()
        // Setting the notice to null after reading it means each notice is shown only once.
        val lastNotice = FoodBonus.lastNotice
        if (lastNotice != null) {
            FoodBonus.lastNotice = null
            textPayStatusView?.text = lastNotice
        }
    }

    // ── Ignore back / home ──
    // Home, Menu and App-switch key presses are swallowed.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true consumes these keys; all other keys, including volume, get the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_HOME ||
            keyCode == KeyEvent.KEYCODE_APP_SWITCH ||
            keyCode == KeyEvent.KEYCODE_MENU) return true
        return super.onKeyDown(keyCode, event)
    }

    // Back is ignored
    override fun onBackPressed() { /* swallow */ }

    // ── Helpers ──
    @Suppress("DEPRECATION")
    private fun enableImmersiveMode() {
        // Hides both system bars; with the sticky flag a swipe shows them only briefly. onResume
        // applies it again after returning from the food panel.
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_FULLSCREEN
        )
    }


    // Balance seen on the first credit emission.
    internal var baselineBalanceSecs: Long? = null
    // Set once a balance increase has been handled, so it resumes only once.
    internal var successHandled: Boolean = false
    // Set while a payment is pending; blocks repeated tile taps. Cleared on decline.
    private var paymentInFlight: Boolean = false

    /**
     * Cancelling the scope stops the balance observer, so a late credit cannot resume from a
     * destroyed screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        countDownTimer?.cancel()
        scope.cancel()
        NayaxManager.disarmBillAcceptance()     // release the card reader
    }
}
