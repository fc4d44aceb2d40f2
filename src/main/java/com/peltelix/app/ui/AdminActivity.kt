/*
 * The staff admin screen, opened by five taps on the name or logo. It is built in code: a header
 * with a Close button, a row of four tab chips (Reports, Games, Settings, Tools) and a scrolling
 * content column that showTab empties and refills. When a staff PIN is stored, the screen stays
 * hidden behind a PIN prompt and closes on a wrong PIN or Cancel. Reports shows period chips whose
 * clicks go through AdminActivityClickListener to handleClick, which reloads the money, session
 * and food cards (loadReport, loadFoodStats), plus the table's play-time balance with a clear
 * button. Games switches each internal game on or off through FirebaseSync. Settings edits the
 * OwnerSettings values, the look (renderThemes, ThemeSelectedAction), the staff PIN through the
 * AdminActivityPin* handlers and the payments test mode, and shows the sync chip. Tools opens the
 * menu editor, the table lock guide and screen off, and leaves the kiosk (exitKioskCompletely).
 * The helpers below (tv, statCell, divider, roundedBg, periodStart, fmtTime, the C_ colours) are
 * shared with those pieces.
 */
package com.peltelix.app.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import com.peltelix.app.R
import com.peltelix.app.credit.CreditRepository
import com.peltelix.app.games.GameScanner
import com.peltelix.app.kiosk.KioskHome
import com.peltelix.app.lock.SoftLock
import com.peltelix.app.lock.TableLockActivity
import com.peltelix.app.payment.NayaxManager
import com.peltelix.app.sync.FirebaseSync
import com.peltelix.app.sync.OwnerSettings
import com.peltelix.app.util.CrashGuard
import java.util.Calendar
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private const val LEGACY_EDITORS = false

class AdminActivity : AppCompatActivity() {

    val creditRepo by lazy { CreditRepository(this) }

    /** The tab on screen; the PIN handlers redraw it after a change. */
    var activeTab = TAB_REPORTS

    val C_MUTED by lazy { AppTheme.color(this, R.attr.axMuted) }
    val C_TEXT by lazy { AppTheme.color(this, R.attr.axText) }
    val C_ACCENT by lazy { AppTheme.color(this, R.attr.axPrimary) }
    private val C_CARD by lazy { AppTheme.color(this, R.attr.axCard) }
    private val C_ON_ACCENT by lazy { AppTheme.color(this, R.attr.axOnPrimary) }

    private lateinit var tabBar: LinearLayout
    private lateinit var content: LinearLayout

    /** Collects the sync status while the Settings tab is shown. */
    private var syncJob: Job? = null

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppTheme.apply(this)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(AppTheme.color(this@AdminActivity, R.attr.axBg))
            setPadding(dp(32), dp(24), dp(32), dp(24))
        }
        val header = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        header.addView(tv("Staff admin", 30f, C_TEXT, true).apply {
            typeface = ResourcesCompat.getFont(this@AdminActivity, R.font.rajdhani_bold)
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        })
        header.addView(button("Close") { finish() })
        root.addView(header)

        tabBar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(16), 0, dp(16))
        }
        for ((key, label) in TABS) {
            tabBar.addView(chip(label).apply {
                tag = key
                TapGuard.tap(this) { showTab(key) }
            })
        }
        root.addView(tabBar)

        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(ScrollView(this).apply {
            addView(content)
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
        })
        setContentView(root)

        // PIN gate: with a stored PIN nothing shows until it is typed; a wrong PIN or Cancel
        // closes the screen.
        val pin = pinPrefs().getString("pin", null)
        if (pin == null) {
            showTab(activeTab)
        } else {
            root.visibility = View.INVISIBLE
            askPin("Enter the staff PIN", onCancel = { finish() }) { entered ->
                if (entered == pin) {
                    root.visibility = View.VISIBLE
                    showTab(activeTab)
                } else {
                    toast("Wrong PIN")
                    finish()
                }
            }
        }
    }

    fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    /** The staff PIN lives under "pin" in this file; no entry means the PIN is off. */
    fun pinPrefs(): SharedPreferences = getSharedPreferences("admin", MODE_PRIVATE)

    /**
     * A number prompt of up to 8 digits. OK goes through AdminActivityAskPinOk (at least 4
     * digits, then onOk), Cancel through AdminActivityAskPinCancel. The dialog can't be dismissed
     * any other way, so the entry gate can't be stepped around.
     */
    fun askPin(title: String, onCancel: () -> Unit = AdminActivityAskPinEmpty, onOk: (String) -> Unit) {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            filters = arrayOf(InputFilter.LengthFilter(8))
            textSize = 24f
            gravity = Gravity.CENTER
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setView(input)
            .setCancelable(false)
            .setPositiveButton("OK", null)
            .setNegativeButton("Cancel", null)
            .create()
        dialog.show()
        // The buttons get their own listeners after show, so a short PIN keeps the dialog open.
        val ok = AdminActivityAskPinOk(input, this, dialog, onOk)
        val cancel = AdminActivityAskPinCancel(dialog, onCancel)
        TapGuard.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE)) { ok() }
        TapGuard.tap(dialog.getButton(DialogInterface.BUTTON_NEGATIVE)) { cancel() }
    }

    /** Marks the tab chip and rebuilds the content column for that tab. */
    fun showTab(tab: String) {
        activeTab = tab
        syncJob?.cancel()
        syncJob = null
        for (i in 0 until tabBar.childCount) {
            val c = tabBar.getChildAt(i) as TextView
            styleChip(c, c.tag == tab)
        }
        content.removeAllViews()
        when (tab) {
            TAB_GAMES -> buildGames()
            TAB_SETTINGS -> buildSettings()
            TAB_TOOLS -> buildTools()
            else -> buildReports()
        }
    }

    // ── Tabs ─────────────────────────────────────────────────────────────────

    private fun buildReports() {
        content.addView(heading("Reports"))
        val reportCard = card()
        val foodStatsCard = card()
        val topItemsCard = card()
        // The selected period is shared by all chip listeners; the map holds every chip so a
        // click can restyle them all.
        val selected = Ref.ObjectRef<Any>()
        selected.element = PERIODS.first().first
        val chips = LinkedHashMap<Any, TextView>()
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, 0, 0, dp(12)) }
        for ((key, label) in PERIODS) {
            val c = chip(label)
            c.setOnClickListener(AdminActivityClickListener(selected, key, chips, this, reportCard, foodStatsCard, topItemsCard))
            chips[key] = c
            row.addView(c)
        }
        content.addView(row)
        content.addView(reportCard)
        content.addView(heading("Food"))
        content.addView(foodStatsCard)
        content.addView(topItemsCard)
        val first = PERIODS.first().first
        handleClick(selected, first, chips, this, reportCard, foodStatsCard, topItemsCard, chips.getValue(first))

        content.addView(heading("Balance"))
        val balCard = card()
        balCard.addView(tv("Play time left on this table", 13f, C_MUTED, true))
        val balText = tv("", 24f, C_TEXT, true).apply { setPadding(0, dp(4), 0, dp(12)) }
        balCard.addView(balText)
        balCard.addView(button("Clear balance") { lifecycleScope.launch { clearBalance(this@AdminActivity, balText) } })
        content.addView(balCard)
        refreshBalance(balText)
    }

    private fun buildGames() {
        content.addView(heading("Games"))
        content.addView(tv("A game switched off is hidden from the home screen.", 14f, C_MUTED).apply { setPadding(0, 0, 0, dp(12)) })
        val disabled = FirebaseSync.getDisabledGames(this)
        val games = GameScanner.INTERNAL_GAMES.sortedWith(AdminActivityGamesSort())
        val card = card()
        games.forEachIndexed { i, g ->
            card.addView(switchRow(g.label, g.id !in disabled) { on -> FirebaseSync.setGameEnabled(this, g.id, on) })
            if (i < games.size - 1) card.addView(divider())
        }
        content.addView(card)
    }

    private fun buildSettings() {
        val top = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        top.addView(heading("Settings").apply { layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f) })
        val syncChip = tv("", 13f, C_MUTED, true).apply { setPadding(dp(14), dp(6), dp(14), dp(6)) }
        top.addView(syncChip)
        content.addView(top)
        syncJob = lifecycleScope.launch { observeSyncStatus(syncChip, this@AdminActivity) }

        // Owner settings: a switch for the on/off values, a field for the others. Save writes
        // them all through OwnerSettings, which turns number fields back into numbers.
        val card = card()
        val fields = LinkedHashMap<String, View>()
        for ((key, label) in SETTINGS) {
            val value = OwnerSettings.getLocal(this, key)
            if (value is Boolean) {
                val row = switchRow(label, value) { }
                fields[key] = row.getChildAt(1)
                card.addView(row)
            } else {
                card.addView(tv(label, 13f, C_MUTED, true).apply { setPadding(0, dp(8), 0, 0) })
                val edit = EditText(this).apply {
                    setText(value?.toString() ?: "")
                    setTextColor(C_TEXT)
                    textSize = 16f
                    if (value is Int) inputType = InputType.TYPE_CLASS_NUMBER
                }
                fields[key] = edit
                card.addView(edit)
            }
        }
        card.addView(button("Save settings") {
            val changes = LinkedHashMap<String, Any>()
            for ((key, v) in fields) changes[key] = if (v is Switch) v.isChecked else (v as EditText).text.toString().trim()
            OwnerSettings.save(this, changes)
            toast("Settings saved")
        })
        content.addView(card)

        content.addView(heading("Look"))
        val themeRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        renderThemes(themeRow, this)
        content.addView(themeRow)

        content.addView(heading("Staff PIN"))
        val pinCard = card()
        val pinOn = pinPrefs().getString("pin", null) != null
        pinCard.addView(tv(if (pinOn) "The PIN is on: this screen asks for it." else "The PIN is off: five taps open this screen.", 14f, C_TEXT).apply { setPadding(0, 0, 0, dp(10)) })
        val pinRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        if (pinOn) {
            pinRow.addView(button("Change PIN") { askPin("Enter the current PIN", onOk = AdminActivityPinCheckForChange(this)) })
            pinRow.addView(button("Turn PIN off") { askPin("Enter the current PIN", onOk = AdminActivityPinOff(this)) })
        } else {
            pinRow.addView(button("Turn PIN on") { askPin("Choose a PIN (4 to 8 digits)", onOk = AdminActivityPinOn(this)) })
        }
        pinCard.addView(pinRow)
        content.addView(pinCard)

        // The same flag KioskApplication reads at start; it also applies at once.
        content.addView(heading("Payments"))
        val payCard = card()
        val payPrefs = getSharedPreferences("payments", MODE_PRIVATE)
        payCard.addView(switchRow("Test mode: payments are simulated", payPrefs.getBoolean("nayax_test_mode", true)) { on ->
            payPrefs.edit().putBoolean("nayax_test_mode", on).apply()
            NayaxManager.SIMULATION_MODE = on
            // Opens the card reader when test mode goes off; each payment sets its own callbacks.
            NayaxManager.init(applicationContext, AdminActivityIgnoreInt, AdminActivityEmptyAction)
            toast(if (on) "Test mode on" else "Card reader on")
        })
        content.addView(payCard)
    }

    private fun buildTools() {
        content.addView(heading("Tools"))
        val card = card()
        val tools = listOf(
            "Edit the menu" to { startActivity(Intent(this, MenuAdminActivity::class.java)) },
            TableLockActivity.forDevice("Lock this table") to { startActivity(Intent(this, TableLockActivity::class.java)) },
            "Screen off" to { startActivity(Intent(this, ScreenOffActivity::class.java)) },
            "Exit kiosk" to { confirmExit() },
        )
        for ((label, action) in tools) {
            card.addView(button(label, action).apply {
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    .apply { bottomMargin = dp(12) }
            })
        }
        content.addView(card)
    }

    private fun confirmExit() {
        val dialog = AlertDialog.Builder(this)
            .setTitle("Exit kiosk?")
            .setMessage("The lock is lifted and the tablet's own home screen opens. Open the app again to go back to kiosk mode.")
            .setNegativeButton("Cancel", null)
            .create()
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Exit") { _, _ -> ExitKioskAction(dialog, this)() }
        dialog.show()
    }

    /**
     * Leaves kiosk mode for good until the app is opened again: HOME goes to the other launcher,
     * the revive alarm stands down, the device-owner HOME gate and the pin are dropped, and the
     * coming stop counts as planned.
     */
    fun exitKioskCompletely() {
        SoftLock.setStaffExited(this, true)
        CrashGuard.cancelRevive(this)
        CrashGuard.markCleanExit(this)
        KioskHome.clear(this)
        SoftLock.staffLeft(this)
        SoftLock.otherHome(this)?.let { runCatching { startActivity(it) } }
        finishAffinity()
    }

    // ── Shared helpers ───────────────────────────────────────────────────────

    /** Loads the balance into view on the screen's scope. */
    fun refreshBalance(view: TextView) {
        lifecycleScope.launch { loadBalanceText(view, this@AdminActivity) }
    }

    /** Start of a report period: midnight today, 7 or 30 days back, or 0 for all time. */
    fun periodStart(period: String): Long {
        val now = System.currentTimeMillis()
        return when (period) {
            "today" -> Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            }.timeInMillis
            "week" -> now - 7 * DAY_MS
            "month" -> now - 30 * DAY_MS
            else -> 0L
        }
    }

    /** 3725 seconds read "1h 02m", 95 seconds "1m 35s". */
    fun fmtTime(seconds: Long): String {
        val h = seconds / 3600
        val m = seconds % 3600 / 60
        val s = seconds % 60
        return if (h > 0) "%dh %02dm".format(h, m) else "%dm %02ds".format(m, s)
    }

    /** A filled shape with round corners; radius is in dp. */
    fun roundedBg(color: Int, radius: Float) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = radius * resources.displayMetrics.density
    }

    fun tv(text: String, size: Float, color: Int, bold: Boolean = false) = TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(color)
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    /** A value over its label, one cell of a report grid; cells share the row's width. */
    fun statCell(label: String, value: String): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(4), dp(8), dp(4), dp(8))
        addView(tv(value, 24f, C_TEXT, true))
        addView(tv(label, 13f, C_MUTED))
        layoutParams = GridLayout.LayoutParams(
            GridLayout.spec(GridLayout.UNDEFINED),
            GridLayout.spec(GridLayout.UNDEFINED, 1f),
        ).apply { width = 0 }
    }

    fun divider() = View(this).apply {
        setBackgroundColor(AppTheme.color(this@AdminActivity, R.attr.axBorder))
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, maxOf(1, dp(1)))
    }

    /** Selected chips are filled with the accent colour, the others with the card colour. */
    fun styleChip(chip: TextView, on: Boolean) {
        chip.background = roundedBg(if (on) C_ACCENT else C_CARD, 20f)
        chip.setTextColor(if (on) C_ON_ACCENT else C_MUTED)
    }

    fun chip(label: String) = tv(label, 15f, C_MUTED, true).apply {
        setPadding(dp(18), dp(8), dp(18), dp(8))
        styleChip(this, false)
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { marginEnd = dp(10) }
    }

    private fun button(label: String, onClick: () -> Unit) = tv(label, 16f, C_ON_ACCENT, true).apply {
        background = roundedBg(C_ACCENT, 12f)
        setPadding(dp(20), dp(10), dp(20), dp(10))
        gravity = Gravity.CENTER
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { marginEnd = dp(12) }
        TapGuard.tap(this) { onClick() }
    }

    private fun heading(text: String) = tv(text, 20f, C_TEXT, true).apply {
        typeface = ResourcesCompat.getFont(this@AdminActivity, R.font.rajdhani_bold)
        setPadding(0, dp(12), 0, dp(8))
    }

    private fun card() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = roundedBg(C_CARD, 16f)
        setPadding(dp(20), dp(16), dp(20), dp(16))
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { bottomMargin = dp(12) }
    }

    /** A label with a switch at the end; the switch is child 1. */
    private fun switchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(0, dp(6), 0, dp(6))
        addView(tv(label, 16f, C_TEXT).apply { layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f) })
        addView(Switch(this@AdminActivity).apply {
            isChecked = checked
            setOnCheckedChangeListener { _, on -> onChange(on) }
        })
    }

    companion object {
        const val TAB_REPORTS = "reports"
        const val TAB_GAMES = "games"
        const val TAB_SETTINGS = "settings"
        const val TAB_TOOLS = "tools"
        private val TABS = listOf(TAB_REPORTS to "Reports", TAB_GAMES to "Games", TAB_SETTINGS to "Settings", TAB_TOOLS to "Tools")

        /** Report periods, the first one selected when the tab opens. */
        private val PERIODS = listOf("today" to "Today", "week" to "7 days", "month" to "30 days", "all" to "All time")
        private const val DAY_MS = 24 * 60 * 60 * 1000L

        /** The owner settings the Settings tab edits, in screen order; the look has its own row. */
        private val SETTINGS = listOf(
            OwnerSettings.K_REST_NAME to "Restaurant name",
            OwnerSettings.K_TABLE_NAME to "Table name",
            OwnerSettings.K_SS_TEXT to "Screensaver text",
            OwnerSettings.K_SS_TIMEOUT to "Screensaver after (minutes idle)",
            OwnerSettings.K_SHOW_MENU to "Show the food menu on this table",
            OwnerSettings.K_BONUS_SPEND to "Food bonus: order total (cents)",
            OwnerSettings.K_BONUS_MIN to "Food bonus: minutes of play",
            OwnerSettings.K_OFFERS_ON to "Offer an item after an order",
            OwnerSettings.K_OFFER_MIN to "Offer: minutes of play",
            OwnerSettings.K_OFFER_DELAY to "Offer: minutes after the order",
            OwnerSettings.K_OFFER_CATS to "Offer categories (comma separated)",
            OwnerSettings.K_FAMILY to "Family mode",
        )

        /** One chip per theme, the current one selected; a tap saves it through ThemeSelectedAction. */
        fun renderThemes(row: LinearLayout, activity: AdminActivity) {
            row.removeAllViews()
            val current = AppTheme.current(activity)
            for (theme in AppTheme.ALL) {
                row.addView(activity.chip(AppTheme.label(theme)).apply {
                    activity.styleChip(this, theme == current)
                    TapGuard.tap(this) { ThemeSelectedAction(activity, theme, row)() }
                })
            }
        }
    }
}

/**
 * A period chip was tapped: remember it, restyle every chip, then reload the report card and the
 * two food cards for that period.
 */
internal fun handleClick(
    selected: Ref.ObjectRef<Any>,
    key: String,
    chips: Map<Any, TextView>,
    activity: AdminActivity,
    reportCard: LinearLayout,
    foodStatsCard: LinearLayout,
    topItemsCard: LinearLayout,
    view: View,
) {
    selected.element = key
    for ((k, chip) in chips) activity.styleChip(chip, k == key)
    activity.lifecycleScope.launch {
        activity.loadReport(reportCard, key)
        activity.loadFoodStats(key, foodStatsCard, topItemsCard)
    }
}
