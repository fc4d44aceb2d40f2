/*
 * The home screen of an active table: the games grid by category with the remaining play time, the
 * food pane (menu, basket, place order), the upsell offer card and the ad strip. onCreate applies
 * the owner's theme, wires the views and the view model's LiveData, then starts the cloud
 * collectors: StateCollector shows the screen only while the table is ACTIVE and otherwise hands
 * over to LockActivity (openLock), AdsCollector feeds the ad strip and VersionCollector calls
 * onCloudChange, which re-reads the cloud's switches, names and menu. A game tile goes through the
 * 18+ gate to MainViewModel.selectGame; a top-up request opens TimeUpActivity. While resumed the
 * screen listens to the cart, checks for an offer every minute and counts down to the screensaver.
 * returningToGame is set by TimeUpActivity when paid time should take the player back into the
 * game, which the next resume does.
 */
package com.peltelix.app.ui

import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.peltelix.app.R
import com.peltelix.app.cloud.Cloud
import com.peltelix.app.databinding.ActivityMainBinding
import com.peltelix.app.db.MenuItemEntity
import com.peltelix.app.games.GameCategories
import com.peltelix.app.games.GameInfo
import com.peltelix.app.kiosk.BundledApkInstaller
import com.peltelix.app.lock.SoftLock
import com.peltelix.app.sync.FirebaseSync
import com.peltelix.app.update.ReopenNotice
import com.peltelix.app.update.Updater
import com.peltelix.app.util.CrashGuard
import com.peltelix.app.util.KioskLockdown
import com.peltelix.app.util.Money
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    companion object {
        /** Set when TimeUpActivity sends the player back to their game; read once on resume. */
        @Volatile private var returningToGame = false

        fun setReturningToGame(on: Boolean) { returningToGame = on }
    }

    lateinit var binding: ActivityMainBinding
    lateinit var adStrip: AdStrip
    val vm: MainViewModel by viewModels()

    private lateinit var gameAdapter: GameAdapter
    private lateinit var menuAdapter: HomeMenuAdapter
    private var games: List<GameInfo> = emptyList()
    private var gameCategory: String = GameCategories.DEFAULT
    private var menuItems: List<MenuItemEntity> = emptyList()
    private var balance = 0L
    /** The theme this instance was built with; a different stored theme recreates the screen. */
    private var builtTheme = ""
    private var offerJob: Job? = null

    /** Five taps, each within 3 s of the one before, on the title or the admin button. */
    private var adminTaps = 0
    private var adminLast = 0L

    private val idle = Handler(Looper.getMainLooper())
    private val openScreensaver = Runnable {
        if (Cloud.isActive()) startActivity(Intent(this, ScreensaverActivity::class.java))
    }

    /** Redraws the basket and the steppers on every cart change while the screen is resumed. */
    private val cartListener: () -> Unit = {
        runOnUiThread { if (!isFinishing) { renderBasket(); menuAdapter.notifyDataSetChanged() } }
    }

    private val onInstalled: () -> Unit = { vm.loadGames() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        builtTheme = AppTheme.current(this)
        AppTheme.apply(this)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Translates the layout's fixed labels once; texts set below are translated as they are set.
        L.tree(binding.root)
        KioskLockdown.hideSystemBars(this)
        KioskLockdown.installStickyBarListener(this)

        // Games grid: an 18+ game asks first, then the view model checks credit and launches.
        gameAdapter = GameAdapter { game -> AgeCheck.gateGame(this, game.packageName, SelectGameAction(this, game)) }
        binding.recyclerGames.adapter = gameAdapter
        binding.textNoGames.text = L.t("No games installed yet.")
        vm.games.observe(this) { list -> games = list ?: emptyList(); renderGames() }
        vm.balanceSeconds.observe(this) { s -> balance = s ?: 0L; renderBalance() }
        vm.showTopUp.observe(this) { show -> if (show == true) openTopUp() }
        vm.toastMessage.observe(this) { msg ->
            if (msg != null) { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show(); vm.clearToast() }
        }

        // Food pane, wired as in InGameMenuActivity: adding is an order, so it passes the age check.
        menuAdapter = HomeMenuAdapter(
            { item, delta ->
                if (delta > 0) AgeCheck.gate(this, item.docId, ChangeCartAction(item, delta))
                else ChangeCartAction(item, delta).invoke()
            },
            { item -> AgeCheck.gate(this, item.docId, ModifierAction(this, item)) }
        )
        binding.recyclerMenu.adapter = menuAdapter
        binding.recyclerMenu.itemAnimator = null
        TapGuard.tap(binding.basketClear, ClearCartAction)
        TapGuard.tap(binding.btnPlaceOrder) { placeOrder() }
        TapGuard.tap(binding.btnMenu) { openFoodPanel() }

        adStrip = AdStrip(this, setOf("home"), big = true)
        binding.rightPane.addView(
            adStrip,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
        )

        // Plain click listeners: TapGuard would drop the quick taps the gesture needs.
        binding.textTitle.setOnClickListener { adminTap() }
        binding.btnAdmin.setOnClickListener { adminTap() }

        BundledApkInstaller.onInstalled = onInstalled
        forwardUsb(intent)
        // Opened again from the launcher (not HOME through HomeGate) after staff exited: kiosk mode is back.
        if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)) SoftLock.setStaffExited(this, false)
        // The cloud's flows are state flows: each collector gets the current value at once, so
        // the lock hand-over and the first onCloudChange happen right here.
        launchCollectors(lifecycleScope)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent == null) return
        setIntent(intent)
        forwardUsb(intent)
    }

    override fun onRestart() {
        super.onRestart()
        // Back from the admin screens: the name, bonus rule, games switched on/off and menu edits show.
        onCloudChange()
    }

    override fun onResume() {
        super.onResume()
        // The owner picked another look in admin: rebuild with it.
        if (AppTheme.current(this) != builtTheme) { recreate(); return }
        KioskLockdown.hideSystemBars(this)
        Updater.setHomeVisible(true)
        ReopenNotice.clear(this)
        // Brought forward (HOME, a finished screen) while the table is not active: back to the lock.
        if (!Cloud.isActive()) openLock()
        HomeCart.addListener(cartListener)
        renderBasket()
        menuAdapter.notifyDataSetChanged()
        if (returningToGame) {
            returningToGame = false
            vm.relaunchLastGame()
        }
        if (CrashGuard.takeBackNotice(this)) OrderSentCard.back(this)
        armScreensaver()
        offerJob?.cancel()
        offerJob = lifecycleScope.launch {
            while (true) {
                checkOffer()
                delay(60_000)
            }
        }
    }

    override fun onPause() {
        Updater.setHomeVisible(false)
        HomeCart.removeListener(cartListener)
        idle.removeCallbacks(openScreensaver)
        offerJob?.cancel()
        offerJob = null
        super.onPause()
    }

    override fun onDestroy() {
        if (BundledApkInstaller.onInstalled === onInstalled) BundledApkInstaller.onInstalled = null
        idle.removeCallbacks(openScreensaver)
        super.onDestroy()
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Any touch counts as activity for the cart's idle clear and the screensaver.
        HomeCart.poke()
        armScreensaver()
        return super.dispatchTouchEvent(ev)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { /* home is the bottom of the kiosk */ }

    /** Called by StateCollector while the table is ACTIVE and this screen is up. */
    fun reenterLockTaskIfNeeded() {
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
        if (SoftLock.isDeviceOwner(this)) {
            if (!SoftLock.isPinned(this)) runCatching { startLockTask() }
        } else {
            SoftLock.ensure(this)
        }
    }

    /**
     * The table is not (or no longer) active: a running game session ends and the lock screen
     * covers everything. LockActivity brings this screen back once the table is active again.
     */
    fun openLock() {
        if (vm.gameSessionActive) {
            vm.logSessionEnd()
            vm.clearActiveGame()
        }
        startActivity(Intent(this, LockActivity::class.java))
    }

    /** Something changed in the cloud (menu, switches, names, language): redraw what depends on it. */
    fun onCloudChange() {
        val food = Cloud.foodOn()
        binding.textTitle.text = FirebaseSync.getRestaurantNameLocal(this)
            .ifBlank { Cloud.tableName() }.ifBlank { getString(R.string.app_name) }
        binding.textSubtitle.text =
            L.t(if (food) "Order food, earn play time  \u2022  Tap a game to play" else "Tap a game to play")
        binding.menuPane.visibility = if (food) View.VISIBLE else View.GONE
        binding.btnMenu.visibility = if (food) View.VISIBLE else View.GONE
        if (!food) binding.offerCard.visibility = View.GONE
        binding.textMenuHeader.text = L.t("\uD83C\uDF54 FOOD & DRINK")
        binding.textMenuRule.text = "\uD83C\uDF81 " + FoodBonus.longRule()
        binding.textMenuRule.visibility = if (FoodBonus.none()) View.GONE else View.VISIBLE
        Cloud.styleOrderButton(binding.btnPlaceOrder)
        renderBalance()
        vm.loadGames()
        if (food) loadMenu()
    }

    // ── Games ──

    private fun renderGames() {
        // Only categories that hold at least one game get a chip.
        val cats = GameCategories.ORDER.filter { c -> games.any { c in GameCategories.of(it.packageName) } }
        if (gameCategory !in cats) gameCategory = cats.firstOrNull() ?: GameCategories.DEFAULT
        CategoryTabs.render(this, binding.gameCategoryScroll, binding.gameCategoryChips, cats, gameCategory, fit = true) { c ->
            gameCategory = c
            binding.recyclerGames.scrollToPosition(0)
            renderGames()
        }
        val shown = games.filter { gameCategory in GameCategories.of(it.packageName) }
        gameAdapter.submitList(shown)
        binding.textNoGames.visibility = if (shown.isEmpty()) View.VISIBLE else View.GONE
    }

    /** Remaining time, the tiles' lock overlay while there is none, and the hint how to get some. */
    private fun renderBalance() {
        binding.textTimer.text = "%d:%02d".format(balance / 60, balance % 60)
        gameAdapter.locked = balance <= 0L
        binding.playCtaSub.text = L.t(when {
            balance > 0L -> "Tap a game to play"
            Cloud.foodOn() && Cloud.buyTimeOn() -> "Order food or pay to unlock all games"
            Cloud.foodOn() -> "Order food to unlock all games"
            Cloud.buyTimeOn() -> "Pay to unlock all games"
            else -> "Ask our staff for play time"
        })
    }

    /** No credit for the chosen game: the top-up screen, which can take the player on into it. */
    private fun openTopUp() {
        vm.dismissTopUp()
        startActivity(Intent(this, TimeUpActivity::class.java)
            .putExtra(TimeUpActivity.EXTRA_GAME_PACKAGE, vm.lastGamePackage))
    }

    // ── Food ──

    private fun loadMenu() {
        lifecycleScope.launch {
            menuItems = withContext(Dispatchers.IO) { loadMenuItems() }
            // submit first: the tabs read the adapter's categories and selection.
            menuAdapter.submit(menuItems)
            renderMenuTabs()
            renderBasket()
        }
    }

    private fun renderMenuTabs() {
        CategoryTabs.render(this, binding.categoryScroll, binding.categoryChips, menuAdapter.categories, menuAdapter.selected) { cat ->
            menuAdapter.select(cat)
            binding.recyclerMenu.scrollToPosition(0)
            renderMenuTabs()
        }
    }

    private fun renderBasket() = BasketUi.render(
        this, menuItems,
        binding.basketBar, binding.basketScroll, binding.basketLines,
        binding.basketSummary, binding.basketBonus, binding.basketProgress
    )

    /** Checkout of the basket lines that belong to this menu, as InGameMenuActivity sends them. */
    private fun placeOrder() {
        if (Cloud.orderAtCounter()) return
        val keys = HomeCart.snapshot().filterKeys { key -> menuItems.any { it.id == Modifiers.idOf(key) } }
        if (keys.isEmpty()) return
        val intent = SoftLock.panel(this, MenuActivity::class.java)
        intent.putExtra("checkout_keys", keys.keys.toTypedArray())
        intent.putExtra("checkout_qtys", keys.values.toIntArray())
        intent.putExtra("clear_home_cart", true)
        startActivity(intent)
    }

    private fun openFoodPanel() {
        startActivity(SoftLock.panel(this, InGameMenuActivity::class.java))
    }

    // ── Offer ──

    private suspend fun checkOffer() {
        if (binding.offerCard.visibility == View.VISIBLE) return
        val offer = OfferManager.nextOffer(this) ?: return
        binding.offerTitle.text = L.t("Want more play time?")
        binding.offerBody.text = L.t("tryOffer", offer.itemName, offer.minutes)
        binding.btnOfferYes.text = L.t("addFor", Money.fmt(offer.priceCents))
        binding.btnOfferNo.text = L.t("No thanks")
        binding.offerCard.visibility = View.VISIBLE
        OfferManager.markShown(this)
        TapGuard.tap(binding.btnOfferYes) {
            binding.offerCard.visibility = View.GONE
            // The offer alone goes to checkout; MenuActivity credits its minutes once it is paid.
            val intent = SoftLock.panel(this, MenuActivity::class.java)
            intent.putExtra("checkout_keys", arrayOf(offer.itemId.toString()))
            intent.putExtra("checkout_qtys", intArrayOf(1))
            intent.putExtra("offer_name", offer.itemName)
            intent.putExtra("offer_minutes", offer.minutes)
            startActivity(intent)
        }
        TapGuard.tap(binding.btnOfferNo) { binding.offerCard.visibility = View.GONE }
    }

    // ── Other ──

    private fun adminTap() {
        val now = System.currentTimeMillis()
        adminTaps = if (now - adminLast > 3000) 0 else adminTaps
        adminLast = now
        adminTaps++
        if (adminTaps >= 5) {
            adminTaps = 0
            startActivity(Intent(this, AdminActivity::class.java))
        }
    }

    /** The owner's idle timeout in minutes; 0 means never. */
    private fun armScreensaver() {
        idle.removeCallbacks(openScreensaver)
        val mins = ScreensaverActivity.getTimeoutMins(this)
        if (mins > 0) idle.postDelayed(openScreensaver, mins * 60_000L)
    }

    /** A USB device attached (the coin mech): MainViewModel's receiver takes it from here. */
    private fun forwardUsb(intent: Intent?) {
        if (intent?.action != UsbManager.ACTION_USB_DEVICE_ATTACHED) return
        @Suppress("DEPRECATION")
        val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
        sendBroadcast(Intent("com.peltelix.USB_ATTACHED").setPackage(packageName).putExtra("device", device))
    }
}
