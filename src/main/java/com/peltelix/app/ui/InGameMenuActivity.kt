/*
 * Shows a slide-in food menu over the game, with a category list, a basket bar and a checkout
 * button. onCreate reads the intent flags, sizes and animates the panel, and wires list taps
 * through AgeCheck into HomeCart. It then loads the menu on the IO dispatcher before filling tabs
 * and the basket. cartListener redraws the basket only between onResume and onPause, when it is
 * registered. Closing animates the panel out, clears the cart and finishes. Both finish and
 * onDestroy reach release, which drops the menu-open flag and resumes the timer at most once.
 */
package com.peltelix.app.ui

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.view.animation.DecelerateInterpolator
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.peltelix.app.cloud.Cloud
import com.peltelix.app.databinding.ActivityGameMenuBinding
import com.peltelix.app.db.MenuItemEntity
import com.peltelix.app.lock.SoftLock
import com.peltelix.app.menu.MenuRepository
import com.peltelix.app.util.KioskLockdown
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Oyun içi yemek paneli. Kapanışta, gerekiyorsa zamanlayıcıyı yeniden başlatır.
 */
open class InGameMenuActivity : AppCompatActivity() {
    private lateinit var binding: ActivityGameMenuBinding
    private lateinit var adapter: HomeMenuAdapter
    private var items: List<MenuItemEntity> = emptyList()
    /**
     * Guards closePanel so repeated taps or back presses start only one exit animation and one
     * cart clear; onNewIntent resets it.
     */
    private var closing = false
    /**
     * Comes from the intent and is only ever set to true by a new intent; release clears it before
     * resuming the timer.
     */
    private var resumeOnClose = false
    private var fromTimeUp = false
    /**
     * Set when checkout is launched, so onResume can tell a return from checkout apart from an
     * ordinary resume.
     */
    private var sentToCheckout = false
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope; onDestroy cancels it, which
     * also drops an unfinished menu load.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Kept in a field so onPause removes the same instance that onResume added; the isFinishing
     * check skips redraws once the activity is closing.
     */
    private val cartListener: (() -> Unit) = {
        runOnUiThread { if (!isFinishing) { render(); adapter.notifyDataSetChanged() } }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before the food check, so release resumes a paused game even when the panel closes at once.
        resumeOnClose = intent.getBooleanExtra("resume_on_close", false)
        // Returns before binding is inflated; finish and onDestroy then reach only release, which
        // does not use binding.
        if (!Cloud.foodOn()) { finish(); return }

        AppTheme.apply(this)

        binding = ActivityGameMenuBinding.inflate(layoutInflater)
        setContentView(binding.root)
        L.tree(binding.root)
        hideBars()
        KioskLockdown.installStickyBarListener(this)

        fromTimeUp = intent.getBooleanExtra("from_timeup", false)
        val fromGame = intent.getBooleanExtra("from_game", false)
        FoodBonus.menuOpen = true   // oyun içi menü açık

        // Panel ekran genişliğinin %58'i, sağ alan %38'i; oyundan açılınca üst boşluk daha büyük.
        val dm = resources.displayMetrics
        val density = dm.density
        val screenW = dm.widthPixels
        val topOffset = if (fromGame) 64f else 16f
        binding.gmPanel.layoutParams = (binding.gmPanel.layoutParams as FrameLayout.LayoutParams).apply {
            width = (screenW * 0.58f).toInt()
            topMargin = (topOffset * density).toInt()
        }
        binding.gmRight.layoutParams = (binding.gmRight.layoutParams as FrameLayout.LayoutParams).apply {
            width = (screenW * 0.38f).toInt()
            topMargin = (topOffset * density).toInt()
        }
        binding.gmRule.text = "🎁 " + FoodBonus.longRule()
        if (FoodBonus.none()) binding.gmRule.visibility = View.GONE

        adapter = HomeMenuAdapter(
            { item, delta ->
                // Artış = sipariş = 18 yaş kapısı; azaltma kapı istemez
                if (delta > 0) AgeCheck.gate(this, item.docId) { HomeCart.change(item.id, delta) }
                else HomeCart.change(item.id, delta)
            },
            { item ->
                // Yemek + varyant/ekstra seçimi → key ile sepet. Modal açmak 18'e da tabi.
                AgeCheck.gate(this, item.docId) {
                    ModifierSheet.show(this, item) { key -> HomeCart.changeKey(key, 1) }
                }
            }
        )
        binding.gmRecycler.layoutManager = LinearLayoutManager(this)
        binding.gmRecycler.adapter = adapter
        // Without an item animator, the frequent notifyDataSetChanged calls redraw rows without
        // item animations.
        binding.gmRecycler.itemAnimator = null

        TapGuard.tap(binding.gmClose) { closePanel() }
        // A scrim tap closes only an empty basket, because closePanel clears the cart.
        binding.gmScrim.setOnClickListener { if (HomeCart.isEmpty()) closePanel() }
        TapGuard.tap(binding.gmBasketClear) { HomeCart.clear() }

        Cloud.styleOrderButton(binding.gmPlaceOrder)
        TapGuard.tap(binding.gmPlaceOrder) {
            if (Cloud.orderAtCounter()) return@tap   // tezgâha sipariş: kiosktan kapalı
            // Sepetten yalnızca bu menüde bulunan öğeleri checkout'a gönder
            val menuKeys = HomeCart.snapshot().filterKeys { key ->
                items.any { it.id == Modifiers.idOf(key) }
            }
            // With no matching keys, the tap does nothing and sentToCheckout stays false.
            if (menuKeys.isNotEmpty()) {
                sentToCheckout = true
                val intent = SoftLock.panel(this, MenuActivity::class.java)
                intent.putExtra("checkout_keys", menuKeys.keys.toTypedArray())
                intent.putExtra("checkout_qtys", menuKeys.values.toIntArray())
                intent.putExtra("clear_home_cart", true)
                intent.putExtra("from_timeup", fromTimeUp)
                startActivity(intent)
            }
        }

        // Açılış animasyonu — panel kendi genişliğiyle ekran solu dışından kayar
        binding.gmPanel.translationX = -(screenW * 0.7f)   // güvenli ilk değer
        // post runs after layout, so the real width is known. For example, 1113 px at density 2
        // starts the panel at −1193 px, fully off screen.
        binding.gmPanel.post {
            binding.gmPanel.translationX = -(binding.gmPanel.width + 40 * density)
            binding.gmScrim.animate().alpha(1f).setDuration(200).start()
            binding.gmPanel.animate().translationX(0f).setDuration(240)
                .setInterpolator(DecelerateInterpolator()).start()
        }

        // Önce menüyü yükle, sonra sekmeler.
        scope.launch {
            items = withContext(Dispatchers.IO) { MenuRepository(applicationContext).getAllItems() }
            // submit must come before renderTabs, which reads the categories and selection from
            // the adapter.
            adapter.submit(items)
            renderTabs()
            render()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent == null) return
        setIntent(intent)
        // A new intent can turn timer resumption on but never off.
        if (intent.getBooleanExtra("resume_on_close", false)) resumeOnClose = true
        // Yeniden açılışta geçiş state'ini sıfırla ki panel yarı-saydam/kaymış kalmasın.
        closing = false
        sentToCheckout = false
        // Cancels any running exit animation and snaps the views to their fully open state, so a
        // reopen during closing does not leave the panel faded or shifted.
        binding.gmPanel.animate().cancel(); binding.gmScrim.animate().cancel()
        binding.gmRight.animate().cancel()
        binding.gmPanel.translationX = 0f
        binding.gmScrim.alpha = 1f
        binding.gmRight.alpha = 1f
        FoodBonus.menuOpen = true
        render(); adapter.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()
        hideBars()
        HomeCart.addListener(cartListener)
        FoodBonus.menuOpen = true
        // After checkout, which asks for the home cart to be cleared, an empty cart closes the
        // panel; otherwise only the basket is redrawn.
        if (sentToCheckout) {
            sentToCheckout = false
            if (HomeCart.isEmpty()) closePanel() else render()
        }
        adapter.notifyDataSetChanged() // geri dönüşte listeyi tazele
    }

    override fun onPause() {
        HomeCart.removeListener(cartListener)
        super.onPause()
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Called for every touch, before normal dispatch, even if a child view consumes the event.
        HomeCart.poke()
        return super.dispatchTouchEvent(ev)
    }

    private fun renderTabs() {
        CategoryTabs.render(this, binding.gmCategoryScroll, binding.gmCategoryChips, adapter.categories, adapter.selected) { cat ->
            adapter.select(cat)
            binding.gmRecycler.scrollToPosition(0)
            // Calls itself again so the chips reflect the newly selected category.
            renderTabs()
        }
    }

    private fun render() = BasketUi.render(
        this, items,
        binding.gmBasketBar, binding.gmBasketScroll, binding.gmBasketLines,
        binding.gmBasketSummary, binding.gmBasketBonus, binding.gmBasketProgress
    )

    private fun hideBars() {
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
            )
    }

    // Back = paneli kapatmak.
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = closePanel()

    private fun closePanel() {
        if (closing) return
        closing = true
        binding.gmScrim.animate().alpha(0f).setDuration(200).start()
        binding.gmRight.animate().alpha(0f).setDuration(200).start()   // sağ boş alan da solan
        binding.gmPanel.animate()
            .translationX(-(binding.gmPanel.width + 40 * resources.displayMetrics.density))
            .setDuration(220)
            .setInterpolator(DecelerateInterpolator())
            .withEndAction {
                // The cart is cleared only after the slide-out animation ends, so the basket stays
                // visible while it plays.
                HomeCart.clear() // ziyaret başı = temiz panel
                finish()
            }
            .start()
    }

    /**
     * Kapanışta menü bayrağını bırakır, gerekiyorsa zamanlayıcıyı sürdürür ve geçiş animasyonunu kapatır.
     */
    override fun finish() {
        // Runs release before super.finish; the zero transition then replaces the system close
        // animation with the panel's own slide-out.
        release()
        super.finish()
        overridePendingTransition(0, 0)
    }

    private fun release() {
        // Menü kapandı; gerekiyorsa zamanlayıcıyı sürdür
        FoodBonus.menuOpen = false
        // Clearing the flag first means the second release call from onDestroy does not resume the
        // timer again.
        if (resumeOnClose) { resumeOnClose = false; TimerController.resume() }
    }

    override fun onDestroy() { scope.cancel(); release(); super.onDestroy() }

    // Home, menü ve uygulama değiştirme tuşlarını yut
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean = when (keyCode) {
        // Returning true consumes these keys, so the activity does not handle them further.
        KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_APP_SWITCH -> true
        else -> super.onKeyDown(keyCode, event)
    }
}
