/*
 * Shows a full-screen lock page for every cloud state except ACTIVE, and hands over to the main
 * screen as soon as the state becomes ACTIVE. onCreate builds the whole view tree in code: a text
 * column on the left and a QR image on the right. One coroutine combines the cloud state with the
 * pairing code and the cloud's version (language, table name) and re-renders on every emission. A
 * second coroutine polls every 5 s and replaces the page with an "unreachable" notice once a
 * waiting state has lasted past 30 s. Words picks the page copy by language, and the back button is
 * ignored so the lock cannot be dismissed.
 */
package com.peltelix.app.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.peltelix.app.R
import com.peltelix.app.cloud.Cloud
import com.peltelix.app.update.Updater
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * The full-screen lock. Shown whenever there is nothing to play: starting up,
 * offline, awaiting pairing, not activated, subscription expired — and any time
 * the cloud stops saying "active".
 *
 * Pairing is explained with big copy, a pairing code and a QR.
 */
class LockActivity : AppCompatActivity() {

    /**
     * These views are created once in onCreate and then only changed by render and
     * showUnreachable, so they are lateinit rather than nullable.
     */
    private lateinit var title: TextView
    private lateinit var body: TextView
    private lateinit var code: TextView
    private lateinit var qr: ImageView
    private lateinit var wifi: TextView
    private lateinit var foot: TextView

    /**
     * This one colour is used for the background, the Wi-Fi button text and the dark QR modules,
     * so the QR reads as green on white.
     */
    private val green = Color.parseColor("#22392D")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val density = resources.displayMetrics.density
        // Converts dp to whole pixels, truncating. With density 2.0, dp(48) gives 96 px and
        // dp(300) gives 600 px.
        fun dp(value: Int) = (value * density).toInt()

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setBackgroundColor(green)
            setPadding(dp(48), dp(32), dp(48), dp(32))
        }

        val left = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            // A width of 0 with weight 1.3 makes this column take all the horizontal space left
            // after the fixed 300 dp QR view.
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.3f)
        }

        // Admin gesture: tap the logo five times.
        val logo = ImageView(this).apply {
            setImageResource(R.drawable.oakmenu_logo_white)
            adjustViewBounds = true
            layoutParams = LinearLayout.LayoutParams(dp(300), LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        // These two variables are captured by the click listener below, so they live as long as
        // the view does; they are not saved across recreation.
        var taps = 0
        var last = 0L
        logo.setOnClickListener {
            val now = System.currentTimeMillis()
            // A gap of more than 3 s since the previous tap starts the count again. Five taps each
            // within 3 s of the one before open the admin screen; a 4 s pause after the third tap
            // sends the count back to 1.
            taps = if (now - last > 3000) 0 else taps
            last = now
            taps++
            if (taps >= 5) {
                // The count is reset before launching, so another five taps are needed to open the
                // admin screen again.
                taps = 0
                startActivity(Intent(this, AdminActivity::class.java))
            }
        }
        left.addView(logo)

        title = text(34f, Color.WHITE, bold = true).apply { setPadding(0, dp(36), 0, dp(12)) }
        body = text(19f, Color.parseColor("#D7E3DA"), bold = false).apply { setLineSpacing(0f, 1.25f) }
        code = text(64f, Color.WHITE, bold = true).apply {
            letterSpacing = 0.12f
            typeface = Typeface.MONOSPACE
            // Setting MONOSPACE first and then passing it back with BOLD gives a bold monospace
            // face, because the setter alone would drop the weight.
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, dp(24), 0, dp(8))
        }
        wifi = text(18f, green, bold = true).apply {
            text = "Wi-Fi settings"
            setBackgroundColor(Color.WHITE)
            setPadding(dp(24), dp(14), dp(24), dp(14))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(24) }
            // The button starts hidden. Only the offline branch of render and showUnreachable make
            // it visible, and render hides it again on every other state.
            visibility = View.GONE
            setOnClickListener {
                // Any failure to open the system Wi-Fi page is swallowed so that a tap cannot
                // crash the lock.
                try { startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)) } catch (_: Throwable) {}
            }
        }
        foot = text(13f, Color.parseColor("#9DB5A5"), bold = false).apply { setPadding(0, dp(28), 0, 0) }

        left.addView(title)
        left.addView(body)
        left.addView(code)
        left.addView(wifi)
        left.addView(foot)

        qr = ImageView(this).apply {
            layoutParams = LinearLayout.LayoutParams(dp(300), dp(300))
        }

        root.addView(left)
        root.addView(qr)
        setContentView(root)

        // render as state changes
        lifecycleScope.launch {
            // combine emits whenever the state, the pairing code or the cloud's data changes, so a
            // code arriving while already in PAIRING, or a new language or table name, still
            // redraws the page. The collection is tied to lifecycleScope and stops when the
            // activity is destroyed.
            Cloud.state.combine(Cloud.pairCode) { s, c -> s to c }.combine(Cloud.version) { p, _ -> p }.collect { (s, c) ->
                render(s, c)
            }
        }

        // Watchdog: after more than 30 s stuck waiting for the cloud, show the unreachable screen.
        lifecycleScope.launch {
            while (true) {
                // The check runs every 5 s, so the 30 s limit is only noticed at the next tick
                // after it passes.
                delay(5_000)
                val value = Cloud.state.value
                // These three conditions are exactly the cases where render shows the "starting"
                // copy: STARTING, PAIRING with no code yet, and OFFLINE_UNPAIRED while the network
                // is up.
                val stuck = value == Cloud.State.STARTING
                        || (value == Cloud.State.PAIRING && Cloud.pairCode.value == null)
                        || (value == Cloud.State.OFFLINE_UNPAIRED && Cloud.isOnline())
                if (stuck) {
                    // The first stuck tick only records the time. Later ticks call showUnreachable
                    // once more than 30 s have passed, and keep calling it while the state stays
                    // stuck. Any non-stuck tick clears the timer.
                    if (waitingSince == 0L) waitingSince = System.currentTimeMillis()
                    else if (System.currentTimeMillis() - waitingSince > 30_000) showUnreachable()
                } else waitingSince = 0L
            }
        }
    }

    /**
     * This holds 0 while nothing is stuck, otherwise the wall-clock time of the first stuck tick
     * the watchdog saw.
     */
    private var waitingSince = 0L

    // online but the cloud is unreachable — say so plainly instead of
    // spinning "Starting…" forever
    private fun showUnreachable() {
        // The notice stays up until the combined flow emits again, because render only runs on a
        // new state, code or cloud change.
        val w = Words.of(this)
        code.visibility = View.GONE
        qr.visibility = View.GONE
        title.text = w.unreachTitle
        // When the cloud reports a last error, it is appended after a blank line. With no error,
        // only the plain body text is shown.
        body.text = w.unreachBody + (Cloud.lastError?.let { "\n\n$it" } ?: "")
        wifi.text = w.wifi
        wifi.visibility = View.VISIBLE
    }

    private fun text(sizeSp: Float, color: Int, bold: Boolean) = TextView(this).apply {
        textSize = sizeSp
        setTextColor(color)
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    /**
     * Every call rebuilds the page from the state alone. Code, QR and Wi-Fi are hidden first, so
     * nothing left over from an earlier state or from showUnreachable stays visible.
     */
    private fun render(s: Cloud.State, c: String?) {
        // ACTIVE never draws a page; it leaves for the main screen straight away.
        if (s == Cloud.State.ACTIVE) { goHome(); return }
        val w = Words.of(this)
        code.visibility = View.GONE
        qr.visibility = View.GONE
        wifi.visibility = View.GONE
        when (s) {
            Cloud.State.STARTING -> {
                title.text = w.starting
                body.text = ""
            }
            Cloud.State.OFFLINE_UNPAIRED -> {
                // Online but the cloud hasn't answered yet: show the starting screen.
                if (Cloud.isOnline()) {
                    title.text = w.starting
                    body.text = ""
                } else {
                    title.text = w.offlineTitle
                    body.text = w.offlineBody
                    wifi.visibility = View.VISIBLE
                    wifi.text = w.wifi
                }
            }
            Cloud.State.PAIRING -> {
                title.text = w.pairTitle
                body.text = w.pairBody
                if (c != null) {
                    // The code is split after its third character, so "ABC123" is displayed as
                    // "ABC-123". The QR below carries the raw code without the dash.
                    code.text = "${c.substring(0, 3)}-${c.substring(3)}"
                    code.visibility = View.VISIBLE
                    // The size is 300 dp in pixels, the same as the QR view's layout size, so the
                    // bitmap is drawn at 1:1.
                    val size = (300 * resources.displayMetrics.density).toInt()
                    qr.setImageBitmap(qrBitmap("https://app.fernloft.example/devices?pair=$c", size))
                    qr.visibility = View.VISIBLE
                } else {
                    // While waiting for a code, the starting text is added under the pairing
                    // instructions and no code or QR is shown.
                    body.text = "${w.pairBody}\n\n${w.starting}"
                }
            }
            Cloud.State.NOT_ACTIVE -> {
                title.text = w.inactiveTitle
                // The "{0}" placeholder in the copy is replaced with the table name from the
                // cloud.
                body.text = w.inactiveBody.replace("{0}", Cloud.tableName())
            }
            Cloud.State.EXPIRED -> {
                title.text = w.expiredTitle
                body.text = w.expiredBody
            }
            else -> Unit
        }
        // If the version lookup fails, the footer ends with an empty string in place of the
        // version.
        val version = try { packageManager.getPackageInfo(packageName, 0).versionName } catch (_: Throwable) { null }
        foot.text = "app.fernloft.example  ·  Fernloft ${version ?: ""}"
    }

    private fun qrBitmap(content: String, size: Int): Bitmap {
        // The MARGIN hint of 1 keeps a one-module quiet zone around the code inside the requested
        // size.
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1))
        val pixels = IntArray(size * size)
        // Pixels are stored row by row, so index i maps to column i % size and row i / size. For
        // size 600, i = 601 is column 1, row 1.
        for (i in pixels.indices) pixels[i] = if (matrix[i % size, i / size]) green else Color.WHITE
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }

    private fun goHome() {
        // render and onResume can both call this; once finishing has started, later calls do
        // nothing, so only one main screen is launched.
        if (isFinishing) return
        try {
            // REORDER_TO_FRONT brings an existing main screen forward instead of stacking a new
            // one. finish runs even if the launch fails, so the lock is always closed.
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        } catch (_: Throwable) {}
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { /* the lock is the lock */ }

    override fun onResume() {
        super.onResume()
        // These immersive flags are set again on every resume, so the bars stay hidden after the
        // screen returns to the foreground.
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        )
        // This catches an ACTIVE state that arrived while the screen was paused, when the
        // collector may not have called goHome yet.
        if (Cloud.state.value == Cloud.State.ACTIVE) goHome()
        // Updater gets true here and false in onPause, so its flag is true only while this screen
        // is resumed.
        Updater.setHomeVisible(true)
    }

    /**
     * This is the counterpart to the true sent in onResume.
     */
    override fun onPause() { super.onPause(); Updater.setHomeVisible(false) }

    /** Lock-screen copy in the cloud's language once paired, otherwise the device language. */
    private class Words(
        val starting: String,
        val offlineTitle: String,
        val offlineBody: String,
        val wifi: String,
        val pairTitle: String,
        val pairBody: String,
        val inactiveTitle: String,
        val inactiveBody: String,
        val expiredTitle: String,
        val expiredBody: String,
        val unreachTitle: String,
        val unreachBody: String,
    ) {
        companion object {
            /**
             * A paired device uses the cloud's language code; otherwise it uses the device locale.
             * "zh" and "de" get their own copy, and any other code falls back to English. Because
             * this runs on every render, a language change takes effect on the next redraw.
             */
            fun of(activity: AppCompatActivity): Words {
                val lang = if (Cloud.isPaired()) Cloud.lang()
                else Locale.getDefault().language
                return when (lang) {
                    "zh" -> Words(
                        starting = "正在启动…",
                        offlineTitle = "请连接网络",
                        offlineBody = "请将这张桌子连接到 Wi-Fi 或网线，然后即可完成设置。",
                        wifi = "Wi-Fi 设置",
                        pairTitle = "第 1 步（共 2 步）：配对这张桌子",
                        pairBody = "在电脑或手机上打开 app.fernloft.example，进入「设备」，输入下方配对码，或扫描二维码。",
                        inactiveTitle = "✓ 第 1 步完成：桌子已配对",
                        inactiveBody = "第 2 步：在 app.fernloft.example 的「设备」中激活桌子“{0}”（1 个月、1 年或激活码）。激活后此屏幕会自动切换。",
                        expiredTitle = "订阅已到期",
                        expiredBody = "请在 app.fernloft.example 续订这张桌子以继续使用。",
                        unreachTitle = "无法连接 Fernloft 服务器",
                        unreachBody = "这张桌子已联网，但无法连接 Fernloft 服务器。它会一直自动重试。\n• 检查 Wi-Fi 是否能正常上网。\n• 部分网络会屏蔽 Google 服务（例如中国大陆）：请使用经过 VPN 的 Wi-Fi，或在桌子上安装 VPN 并开启“始终开启的 VPN”。\n• 仍然不行？请发邮件至 hi@fernloft.example。",
                    )
                    "de" -> Words(
                        starting = "Wird gestartet…",
                        offlineTitle = "Bitte mit dem Internet verbinden",
                        offlineBody = "Verbinde diesen Tisch mit WLAN oder Ethernet, dann kannst du ihn einrichten.",
                        wifi = "WLAN-Einstellungen",
                        pairTitle = "Schritt 1 von 2: Diesen Tisch koppeln",
                        pairBody = "Öffne app.fernloft.example auf Computer oder Handy, geh zu Geräte und gib diesen Code ein oder scanne den QR-Code.",
                        inactiveTitle = "✓ Schritt 1 erledigt: Tisch gekoppelt",
                        inactiveBody = "Schritt 2: Aktiviere „{0}“ auf app.fernloft.example unter Geräte (1 Monat, 1 Jahr oder Aktivierungscode). Danach wechselt dieser Bildschirm von selbst.",
                        expiredTitle = "Abo abgelaufen",
                        expiredBody = "Verlängere diesen Tisch auf app.fernloft.example, um weiterzumachen.",
                        unreachTitle = "Fernloft-Server nicht erreichbar",
                        unreachBody = "Dieser Tisch ist online, erreicht aber die Fernloft-Server nicht. Er versucht es weiter von selbst.\n• Prüfe, ob das WLAN Internet hat.\n• Manche Netze sperren Google-Dienste: nutze ein WLAN über VPN oder installiere ein VPN auf dem Tisch und schalte „Durchgehend aktives VPN“ ein.\n• Klappt es nicht? Schreib an hi@fernloft.example.",
                    )
                    else -> Words(
                        starting = "Starting…",
                        offlineTitle = "Connect to the internet",
                        offlineBody = "Connect this table to Wi-Fi or Ethernet, then you can set it up.",
                        wifi = "Wi-Fi settings",
                        pairTitle = "Step 1 of 2: Pair this table",
                        pairBody = "On a computer or phone, open app.fernloft.example, go to Devices and enter this code, or scan the QR code.",
                        inactiveTitle = "✓ Step 1 done: table paired",
                        inactiveBody = "Step 2: activate \"{0}\" at app.fernloft.example under Devices (1 month, 1 year or an activation code). This screen changes by itself once it's active.",
                        expiredTitle = "Subscription ended",
                        expiredBody = "Renew this table at app.fernloft.example to keep using it.",
                        unreachTitle = "Can't reach Fernloft servers",
                        unreachBody = "This table is online but can't reach Fernloft's servers. It keeps trying by itself.\n• Check the Wi-Fi has working internet.\n• Some networks block Google services (for example in mainland China): use Wi-Fi that goes through a VPN, or install a VPN on the table and turn on Always-on VPN.\n• Still stuck? Email hi@fernloft.example.",
                    )
                }
            }
        }
    }
}
