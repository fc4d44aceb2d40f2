/*
 * Builds a screen that guides staff through locking the device into the app. onCreate picks one of
 * two paths. A tablet that is not device owner gets a four-card soft-lock checklist that
 * renderSoft refreshes. Every other device gets a wireless-debugging pairing guide, whose status
 * lines follow the TableLockSetup.step stream through render. All views are built in code with the
 * tv and btn helpers, and visible text passes through forDevice. softMode is set once in onCreate and
 * makes onResume refresh the checklist instead of the pairing status. Each path's lateinit views
 * are assigned only on that path.
 */
package com.peltelix.app.lock

import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.peltelix.app.cloud.Cloud
import com.peltelix.app.ui.MainActivity
import com.peltelix.app.update.Updater
import kotlinx.coroutines.launch

/**
 * Single-screen, plain-language guide for locking an existing table without Device Owner
 * through a one-time wireless-debugging pairing.
 * Tablets that are not device owner get a soft lock instead: Home app, self-updates and
 * app pinning with a PIN.
 */
class TableLockActivity : AppCompatActivity() {

    /**
     * status and help are the two lines that render rewrites for every Step; they are assigned
     * only on the pairing path.
     */
    private lateinit var status: TextView
    private lateinit var help: TextView
    private lateinit var startBtn: Button
    private lateinit var doneBtn: Button
    /**
     * portRow holds portInput and its Connect button; render shows it only for a Failed step whose
     * problem is CONNECT_FAILED.
     */
    private lateinit var portRow: LinearLayout
    private lateinit var portInput: EditText

    /**
     * Palette passed to tv and btn; card is also the background of the STEPS block and the
     * soft-path step cards.
     */
    private val green = Color.parseColor("#22392D")
    private val card = Color.parseColor("#2C4839")
    private val gold = Color.parseColor("#E9C46A")
    private val text = Color.parseColor("#F5F1E6")
    private val muted = Color.parseColor("#A9BFB0")

    /**
     * These state lines are returned by buildStepCard and exist only on the soft path; renderSoft
     * writes them.
     */
    private lateinit var homeState: TextView
    private lateinit var updState: TextView
    private lateinit var softState: TextView
    private lateinit var lockBtn: Button
    /**
     * Decides in onResume whether to refresh the checklist or check the pairing lock state.
     */
    private var softMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Density multiplier for converting dp to pixels; at density 2.0 the 48 dp side padding
        // becomes 96 px.
        val dp = resources.displayMetrics.density

        val box = LinearLayout(this)
        box.orientation = LinearLayout.VERTICAL
        box.setPadding((48 * dp).toInt(), (32 * dp).toInt(), (48 * dp).toInt(), (32 * dp).toInt())
        // The ScrollView wraps box so the long guide and troubleshooting texts can scroll on short
        // screens.
        val scroll = ScrollView(this); scroll.setBackgroundColor(green); scroll.addView(box)
        setContentView(scroll)

        // Any exception from Cloud.isTablet() counts as not a tablet, so the device falls through
        // to the pairing guide.
        val tablet = runCatching { Cloud.isTablet() }.getOrDefault(false)
        // The early return skips every pairing-path view and the step collector below, so render
        // and start never run in soft mode while their views are uninitialized.
        if (tablet && !SoftLock.isDeviceOwner(this)) {
            softMode = true
            buildSoft(box, dp)
            return
        }

        box.addView(tv("Lock this table", 30f, gold, bold = true))
        box.addView(tv("Locks Dinely on this table so guests can't leave it. No cable or computer needed. It takes about 2 minutes.", 16f, muted).apply { setPadding(0, (6 * dp).toInt(), 0, (18 * dp).toInt()) })

        // STEPS goes through tv, so on tablets its word "table" is rewritten like every other
        // label.
        val steps = tv(STEPS, 17f, text)
        steps.setBackgroundColor(card)
        steps.setPadding((20 * dp).toInt(), (16 * dp).toInt(), (20 * dp).toInt(), (16 * dp).toInt())
        steps.setLineSpacing(0f, 1.25f)
        box.addView(steps)

        val row = LinearLayout(this); row.orientation = LinearLayout.HORIZONTAL
        row.setPadding(0, (18 * dp).toInt(), 0, (12 * dp).toInt())
        // Start calls start(), which leaves for Developer options only when setup reaches Waiting.
        startBtn = btn("Start", gold, Color.parseColor("#1B2E24")) { start() }
        row.addView(startBtn)
        row.addView(btn("Open Developer options", card, text) { openDevOptions() })
        // Cancel notifies TableLockSetup before closing, rather than just closing the screen.
        row.addView(btn("Cancel", card, text) { TableLockSetup.cancel(this); finish() })
        box.addView(row)

        status = tv("", 20f, gold, bold = true); box.addView(status)
        help = tv("", 16f, text).apply { setLineSpacing(0f, 1.2f); setPadding(0, (8 * dp).toInt(), 0, 0) }
        box.addView(help)

        // Port row: shown after a CONNECT_FAILED failure to connect with a typed port.
        portRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; visibility = View.GONE; setPadding(0, (12 * dp).toInt(), 0, 0) }
        portInput = EditText(this).apply {
            hint = "Port, e.g. 37123"; inputType = InputType.TYPE_CLASS_NUMBER
            setTextColor(this@TableLockActivity.text); setHintTextColor(muted); textSize = 18f
            layoutParams = LinearLayout.LayoutParams((220 * dp).toInt(), LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        portRow.addView(portInput)
        portRow.addView(btn("Connect", gold, Color.parseColor("#1B2E24")) {
            // Example: " 37123 " trims to 37123 and is passed on; empty text, "0" or "70000" fail
            // the check and the tap does nothing.
            val port = portInput.text.toString().trim().toIntOrNull()
            if (port != null && port in 1..65535) TableLockSetup.connectWithPort(this, port)
        })
        box.addView(portRow)
        // doneBtn stays hidden until render receives Done, because render hides it for every other
        // step.
        doneBtn = btn("Back to Dinely", gold, Color.parseColor("#1B2E24")) {
            // Explicit, task-clearing launch back to the main screen, then dismiss this one.
            startActivity(Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
            finish()
        }.apply { visibility = View.GONE }
        box.addView(doneBtn)

        // The guide has the user type the code from a message pulled down from the top of the
        // screen, and from API 33 posting notifications needs this runtime grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1)

        // Tied to lifecycleScope, so collection stops when the activity is destroyed; render runs
        // for every emitted Step.
        lifecycleScope.launch { TableLockSetup.step.collect { render(it) } }
    }

    override fun onResume() {
        super.onResume()
        // In soft mode the checklist is re-read each time the user returns from a Settings screen.
        if (softMode) { renderSoft(); return }
        // Table already locked: show the done state.
        if (TableLockSetup.isLocked(this) && TableLockSetup.step.value !is TableLockSetup.Step.Done) {
            render(TableLockSetup.Step.Done)
        }
    }

    /**
     * Adds one step card and returns its empty state line so callers can write progress into it. A
     * button is added only when both btnLabel and onClick are given; step 4 passes nulls because
     * its Lock now button sits outside the card.
     */
    private fun buildStepCard(box: LinearLayout, dp: Float, title: String, body: String,
                               btnLabel: String?, onClick: (() -> Unit)?): TextView {
        val card = LinearLayout(this)
        card.orientation = LinearLayout.VERTICAL
        // The local val card shadows the colour field of the same name, so the colour must be read
        // through this.
        card.setBackgroundColor(this.card)
        card.setPadding((20*dp).toInt(), (16*dp).toInt(), (20*dp).toInt(), (16*dp).toInt())
        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // The bottom margin spaces stacked cards 12 dp apart.
        lp.bottomMargin = (12*dp).toInt(); card.layoutParams = lp

        card.addView(tv(title, 19f, gold, bold = true))
        card.addView(tv(body, 16f, text).apply { setLineSpacing(0f, 1.25f); setPadding(0, (6*dp).toInt(), 0, (8*dp).toInt()) })
        val state = tv("", 16f, gold, bold = true)
        card.addView(state)
        if (btnLabel != null && onClick != null) {
            card.addView(btn(btnLabel, Color.parseColor("#3A5A48"), text, onClick))
        }
        box.addView(card)
        return state
    }

    // Tablet soft-lock path: Home app, self-updates and app pinning.

    private fun allowUpdates() {
        // null: adoption started; "ALLOW": the install-apps permission is missing; else an error text.
        val outcome = Updater.adoptSelf()
        when {
            outcome == null -> updState.text = "Android will ask now: tap Update. Dinely restarts."
            outcome == "ALLOW" -> {
                updState.text = "Allow Dinely to install apps, then come back and tap the button again."
                // runCatching keeps a missing settings screen from crashing; the instruction text
                // is already set either way.
                runCatching {
                    // The package: URI points the install-apps setting at this app's own entry.
                    startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:$packageName")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
            else -> updState.text = outcome
        }
    }

    /**
     * Adds a heading, four step cards in order, the lock and back buttons and a closing note, then
     * fills the state lines at once.
     */
    private fun buildSoft(box: LinearLayout, dp: Float) {
        box.addView(tv("Lock this tablet", 30f, gold, bold = true))
        box.addView(tv("Keeps guests in Dinely. Nothing is reset or deleted: the tablet keeps its apps and accounts. It takes about 2 minutes.", 16f, muted)
            .apply { setPadding(0, (6*dp).toInt(), 0, (18*dp).toInt()) })

        homeState = buildStepCard(box, dp, "1.  Make Dinely the Home app",
            "Then the Home button and every restart bring guests back to Dinely.\nTap the button, choose Home app (on Samsung: Default apps → Home app) and pick Dinely. Then come back here.",
            "Open Home app settings") { SoftLock.openHomeSettings(this) }

        updState = buildStepCard(box, dp, "2.  Let Dinely update itself",
            "So new versions install by themselves when the tablet is switched on, like on the tables.\nTap the button. If Android asks, allow Dinely to install apps, come back, and tap the button again. Then tap Update when Android asks. Dinely restarts once; open this page again to carry on.",
            "Allow automatic updates") { allowUpdates() }

        buildStepCard(box, dp, "3.  Turn on app pinning with your PIN",
            "The tablet needs a screen lock PIN (Settings → Lock screen). Then turn on app pinning:\n• Samsung: Settings → Security and privacy → More security settings → Pin windows → On, and turn on \"Lock device when unpinning\".\n• Other tablets: Settings → Security → App pinning (or Screen pinning) → On, and turn on \"Ask for PIN before unpinning\".\nNow if a guest finds the way out, the tablet locks and asks for your PIN.",
            "Open security settings") { SoftLock.openPinSettings(this) }

        softState = buildStepCard(box, dp, "4.  Lock it",
            "Tap Lock now. Android asks once whether to pin Dinely: tap Pin or OK.\nStaff still get out with 5 taps on the restaurant name and the Dinely PIN.",
            null, null)

        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, (6*dp).toInt(), 0, (12*dp).toInt()) }
        // Enables the soft lock, relaunches the main screen with task-clearing flags and closes
        // this one.
        lockBtn = btn("Lock now", gold, Color.parseColor("#1B2E24")) {
            SoftLock.enable(this)   // pins; Android shows one confirm the first time
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
            finish()
        }
        row.addView(lockBtn)
        row.addView(btn("Back", card, text) { finish() })
        box.addView(row)

        box.addView(tv("New tablet that can be reset? The strongest lock is the QR setup: factory-reset, tap the welcome screen 6 times and scan the Dinely setup QR code.\n\n" + LAST_RESORT, 14f, muted)
            .apply { setLineSpacing(0f, 1.2f) })
        renderSoft()
    }

    private fun renderSoft() {
        // Each state line is derived fresh from the current system and updater state rather than
        // stored, so changes made in Settings show on return.
        homeState.text = if (SoftLock.isHomeApp(this)) "✓ Dinely is the Home app" else "Not done yet"
        updState.text = if (Updater.updatesSilently()) "✓ Dinely updates itself" else "Not done yet"
        val on = SoftLock.isOn(this)
        // Order matters: on and pinned gives the locked text, on but not pinned gives the re-pin
        // note, and off leaves the line blank.
        softState.text = when {
            on && SoftLock.isPinned(this) -> "✓ This tablet is locked"
            on -> "Locked. Dinely pins itself again when you go back to it."
            else -> ""
        }
        lockBtn.text = if (on) "Lock again" else "Lock now"
        // The lock only takes effect once the tablet is active.
        if (!runCatching { Cloud.isActive() }.getOrDefault(false)) {
            softState.text = "This tablet isn't active yet. The lock starts once it's activated in the dashboard."
        }
    }

    /**
     * Developer options open only when begin left the step at Waiting; any other step, such as
     * Failed, keeps the user here to read the message.
     */
    private fun start() {
        TableLockSetup.begin(this)
        if (TableLockSetup.step.value is TableLockSetup.Step.Waiting) openDevOptions()
    }

    private fun openDevOptions() {
        // isSuccess is true only when startActivity threw nothing, for example no
        // ActivityNotFoundException because some activity handles the action.
        val ok = runCatching {
            startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.isSuccess
        // Fall back to the device info screen when Developer options can't be opened.
        if (!ok) runCatching { startActivity(Intent(Settings.ACTION_DEVICE_INFO_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    /**
     * Resets doneBtn, portRow and startBtn's enabled state first, so each branch below only sets
     * what differs for its step.
     */
    private fun render(step: TableLockSetup.Step) {
        doneBtn.visibility = View.GONE
        // Example: Failed with CONNECT_FAILED shows the port row; Failed with PAIR_FAILED, or any
        // other step, hides it.
        portRow.visibility = if (step is TableLockSetup.Step.Failed && step.problem == TableLockSetup.Problem.CONNECT_FAILED) View.VISIBLE else View.GONE
        startBtn.isEnabled = true
        when (step) {
            TableLockSetup.Step.Idle -> { status.text = ""; help.text = "" }
            TableLockSetup.Step.Waiting -> { status.text = "Waiting for the pairing code…"
                help.text = "In Developer options: Wireless debugging → Pair device with pairing code. Keep that box open, pull down from the top of the screen, tap \"Enter code\" on the Dinely message and type the 6 digits."
                startBtn.text = "Start again" }
            TableLockSetup.Step.Working -> { status.text = "Locking the table…"; help.text = "This takes a few seconds."; startBtn.isEnabled = false }
            TableLockSetup.Step.Done -> { status.text = "✓ This table is locked"; help.text = "Guests can't leave Dinely any more. Staff can still get out with 5 taps on the restaurant name and the PIN. Wireless debugging has been switched off again."; doneBtn.visibility = View.VISIBLE; startBtn.isEnabled = false }
            is TableLockSetup.Step.Failed -> { status.text = "That didn't work"; help.text = troubleshoot(step.problem) + (if (step.detail.isNotBlank()) "\n\nDetails: " + step.detail.take(200) else "") + "\n\n" + LAST_RESORT; startBtn.text = "Try again" }
        }
        // On tablets, say "tablet" instead of "table".
        status.text = forDevice(status.text.toString())
        // These strings are assigned directly rather than built with tv, so forDevice has to run here;
        // troubleshooting texts and failure details are rewritten too.
        help.text = forDevice(help.text.toString())
    }

    /**
     * Used as an expression without an else branch, so the when must cover every Problem value,
     * and a new value will not compile until it has a text here.
     */
    private fun troubleshoot(problem: TableLockSetup.Problem): String = when (problem) {
        // NO_WIFI: the guide notes that Wi-Fi is needed only for the pairing and not afterwards.
        TableLockSetup.Problem.NO_WIFI -> "Wireless debugging only works over Wi-Fi.\n• Connect the table to Wi-Fi (Settings → Network & internet), then tap Try again. It can stay on a cable network afterwards."
        TableLockSetup.Problem.OLD_ANDROID -> "This table runs Android 10 or older, which has no Wireless debugging. It has to be locked with a cable."
        TableLockSetup.Problem.NO_PAIR_SERVICE -> "Dinely couldn't find Android's pairing box.\n• Make sure \"Pair device with pairing code\" is open on screen while you type the code.\n• Wi-Fi must be on and connected.\n• Tap Try again and get a fresh code."
        TableLockSetup.Problem.PAIR_FAILED -> "The pairing code wasn't accepted.\n• The code changes each time the box opens: use the one on screen now.\n• Keep the pairing box open until Dinely says it's done.\n• Tap Try again."
        // CONNECT_FAILED is the only problem that offers the typed-port shortcut, matching the
        // portRow condition in render.
        TableLockSetup.Problem.CONNECT_FAILED ->
            "Paired, but Dinely couldn't connect.\n" +
            "• Check that Wireless debugging is still switched on.\n" +
            "• Easiest: open Wireless debugging, read \"IP address & Port\" (e.g. 192.168.1.20:37123), type the " +
            "number after the colon below and tap Connect. No new code needed.\n" +
            "• Or tap Try again.\n" +
            "• Still failing (common on Samsung)? Use the QR setup instead: factory-reset, tap the welcome screen 6 times and scan the Dinely setup QR code."
        // ACCOUNTS and USERS describe Android's preconditions for the lock: no accounts and a
        // single user.
        TableLockSetup.Problem.ACCOUNTS ->
            "Android only allows the lock when no accounts (like a Google account) are on the table.\n" +
            "• Settings → Passwords & accounts: remove every account, then tap Try again.\n" +
            "• If you can't remove one, factory-reset the table, skip adding any account during setup, install Dinely " +
            "from dinely.example/download, pair it again in the dashboard, and run Lock this table."
        TableLockSetup.Problem.USERS -> "Android only allows the lock when the table has just one user.\n• Settings → System → Multiple users: remove the other users and guest, then tap Try again."
        TableLockSetup.Problem.OTHER -> "Something unexpected went wrong.\n• Restart the table, open Dinely and run Lock this table again."
    }

    /**
     * Labels pass through forDevice when created, so every TextView made here already says "tablet" on
     * tablets; bold keeps the current typeface and adds weight.
     */
    private fun tv(s: String, size: Float, color: Int, bold: Boolean = false) = TextView(this).apply {
        text = forDevice(s); textSize = size; setTextColor(color)
        if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
    }
    /**
     * isAllCaps = false keeps labels as written. The tint recolours the default button background
     * instead of replacing it. The end margin spaces buttons in a row 12 dp apart, converted with
     * the current density.
     */
    private fun btn(label: String, bg: Int, fg: Int, onClick: () -> Unit) = Button(this).apply {
        text = label; isAllCaps = false; textSize = 16f; setTextColor(fg)
        backgroundTintList = ColorStateList.valueOf(bg)
        setOnClickListener { onClick() }
        layoutParams = LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { marginEnd = (12 * resources.displayMetrics.density).toInt() }
        gravity = android.view.Gravity.CENTER
    }

    companion object {
        /**
         * The numbered guide shown on the pairing path, in the same order as the Waiting help text
         * in render.
         */
        private const val STEPS =
            "1.  Tap Start. Dinely opens Android's Developer options.\n" +
            "     (No Developer options? Settings → About tablet → tap \"Build number\" 7 times, then come back.\n" +
            "      On Samsung: Settings → About tablet → Software information → tap \"Build number\" 7 times.)\n" +
            "2.  Turn on Wireless debugging, then tap the words \"Wireless debugging\" to open it.\n" +
            "3.  Tap \"Pair device with pairing code\". A 6-digit code appears. Leave it open.\n" +
            "4.  Pull down from the top of the screen. On the Dinely message tap \"Enter code\" and type the 6 digits.\n" +
            "5.  Wait a few seconds. Dinely comes back and says the table is locked."

        private const val LAST_RESORT = "Still stuck? Email hi@dinely.example with a photo of this screen and we'll help."

        /**
         * Calls Cloud.isTablet() on every call, and an exception leaves the text unchanged. The \b
         * word boundaries match only the whole word, so "Lock this table" becomes "Lock this
         * tablet", while "tables" and "tablet" stay as they are. Matching is case-sensitive, so
         * "TABLE" is also left untouched.
         */
        fun forDevice(s: String): String {
            val isTablet = runCatching { Cloud.isTablet() }.getOrDefault(false)
            if (!isTablet) return s
            var out = s
            out = out.replace(Regex("""\btable\b"""), "tablet")
            out = out.replace(Regex("""\bTable\b"""), "Tablet")
            return out
        }
    }
}
