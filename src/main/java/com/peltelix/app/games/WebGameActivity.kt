/*
 * Loads a bundled HTML game into a WebView, chosen by the slug extra, and limits what the page may
 * load. The page reports whether it can be restarted through the OakGame bridge, and the activity
 * keeps that in canRestart. The restart chip is shown only by the instance held in current, which
 * onResume sets and onDestroy clears. Pause and resume call the page's optional freeze hook around
 * the WebView's own pause and resume. A dead renderer or onDestroy tears the WebView down and
 * nulls the field, so later calls on it do nothing.
 */
package com.peltelix.app.games

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.peltelix.app.cloud.Cloud
import com.peltelix.app.ui.TimerController
import com.peltelix.app.util.CrashGuard
import java.io.ByteArrayInputStream
import java.lang.ref.WeakReference

/**
 * Hosts an HTML game from assets/webgames/ in a WebView and lets the page
 * drive the floating restart chip.
 */
class WebGameActivity : BaseGameActivity() {

    companion object {
        const val EXTRA_GAME_SLUG = "game_slug"
        private const val ASSET_BASE = "file:///android_asset/webgames/"
        /**
         * Non-standalone slugs all load this shared launcher page and pass the slug as the game
         * query parameter.
         */
        private const val ASSET_INDEX = ASSET_BASE + "index.html"

        /** Prefix of a standalone HTML game slug: "html.<name>" loads asset <name>.html. */
        private const val STANDALONE_PREFIX = "html."

        // The game currently in the foreground.
        var current: WeakReference<WebGameActivity>? = null

        /** URLs the page is allowed to load. */
        private fun isAllowed(smart: Boolean, url: String): Boolean =
            url.startsWith("file:///android_asset/") ||                 // bundled HTML/js/css
            (smart && (
                url.startsWith("https://app.game-data.example/") ||   // own web game data
                url.startsWith("https://www.gstatic.com/firebasejs/") || // Firebase SDK
                url.startsWith("https://firestore.googleapis.com/")))
    }

    /** Whether the page declared itself restartable via OakGame.setRestartable(true). */
    var canRestart: Boolean = false
        /**
         * Only GameBridge writes this, always on the UI thread, so lifecycle methods read a
         * consistent value.
         */
        private set

    /**
     * The && guard makes this a no-op on pages that never defined oakRestart, and the null-safe
     * call skips it once the WebView is gone.
     */
    fun restartGame() {
        webView?.evaluateJavascript("window.oakRestart&&window.oakRestart()", null)
    }

    private fun showRestartChip(on: Boolean) {
        // The overlay service may be absent, and any exception from it is swallowed so a chip
        // update can never break the game's lifecycle.
        runCatching { TimerController.overlayService?.setRestartVisible(on) }
    }

    /**
     * JavaScript calls these methods on a WebView background thread, which is why state changes
     * are posted to the UI thread.
     */
    inner class GameBridge {
        /** Page calls OakGame.setRestartable(true) when it can be restarted. */
        @JavascriptInterface fun setRestartable(on: Boolean) {
            runOnUiThread {
                canRestart = on
                // A background instance still records canRestart, so onResume can restore the chip
                // later, but only the foreground game may change what is shown.
                if (current?.get() === this@WebGameActivity) showRestartChip(on)
            }
        }
    }

    private var webView: WebView? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val slug = intent.getStringExtra(EXTRA_GAME_SLUG) ?: ""

        val webView = WebView(this).apply {
            settings.apply {
                // Allow local assets; remote loads are filtered by the client below.
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = true
                allowContentAccess = false
                cacheMode = WebSettings.LOAD_NO_CACHE
            }

            addJavascriptInterface(GameBridge(), "OakGame")
            if (slug == "html.truth-or-dare") {
                // This extra bridge is exposed to the truth-or-dare page and to no other game.
                addJavascriptInterface(TodBridge(applicationContext), "iTable")
            }
        }
        this.webView = webView

        // "smart" games may reach their own web data host and the Firebase
        // SDK/API; every other game stays offline.
        val smart = slug == "html.mahjong" || slug == "html.texas-holdem" ||
                    slug == "html.dominoes" || slug == "html.uno"

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean = when {
                // Top-level navigation must stay inside bundled assets; returning true cancels it,
                // so even allowed remote hosts can never replace the game page. Subframes fall
                // back to isAllowed.
                request.isForMainFrame -> !request.url.toString().startsWith("file:///android_asset/")
                else -> !isAllowed(smart, request.url.toString())
            }

            // Sub-resources (<script src>/<link>/<img>) are not gated by
            // shouldOverrideUrlLoading, so block disallowed ones here too.
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? {
                val url = request.url.toString()
                if (!isAllowed(smart, url)) {
                    // The request is answered with an empty body instead of reaching the network,
                    // so a blocked script or image simply loads nothing.
                    return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
                }
                // The default returns null, which lets the WebView load an allowed URL normally.
                return super.shouldInterceptRequest(view, request)
            }

            // The page's renderer process died: log a breadcrumb and close the page.
            override fun onRenderProcessGone(
                view: WebView,
                detail: RenderProcessGoneDetail
            ): Boolean {
                CrashGuard.record(
                    applicationContext,
                    "Game page stopped (${if (detail.didCrash()) "crashed" else "out of memory"}): " + slug,
                    "",
                    "webview",
                    "game_page"
                )
                // Clear the field before destroying the view, so restartGame, onPause and
                // onDestroy skip it instead of touching a destroyed WebView.
                if (this@WebGameActivity.webView === view) this@WebGameActivity.webView = null
                (view.parent as? ViewGroup)?.removeView(view)
                runCatching { view.destroy() }
                if (!this@WebGameActivity.isFinishing) finish()
                // Returning true reports the loss as handled, so the app process keeps running
                // after the renderer dies.
                return true
            }
        }

        setContentView(webView)

        // Tell the page when it runs on a tablet.
        val isTablet = runCatching { Cloud.isTablet() }.getOrDefault(false)

        // Standalone: load the game page directly, language from the device.
        val url = if (slug.startsWith(STANDALONE_PREFIX)) {
            val name = slug.removePrefix(STANDALONE_PREFIX)
            val lang = runCatching { Cloud.lang() }.getOrDefault("en")
            "$ASSET_BASE$name.html?lang=$lang" + if (isTablet) "&device=tablet" else ""
        } else {
            "$ASSET_INDEX?game=$slug" + if (isTablet) "&device=tablet" else ""
        }
        webView.loadUrl(url)
    }

    override fun onPause() {
        super.onPause()
        // Freeze the page while its scripts can still run, before webView.onPause suspends it.
        webView?.evaluateJavascript("window.__oakFreeze&&window.__oakFreeze(true,'app')", null)
        webView?.onPause()
        showRestartChip(false)
    }

    override fun onResume() {
        super.onResume()
        webView?.onResume()
        // Unfreeze only after the WebView has resumed, so the page's scripts are running when the
        // hook fires.
        webView?.evaluateJavascript("window.__oakFreeze&&window.__oakFreeze(false,'app')", null)
        // This instance becomes the one allowed to drive the chip, and CrashGuard is tagged with
        // its slug.
        current = WeakReference(this)
        CrashGuard.setGame(this, intent.getStringExtra(EXTRA_GAME_SLUG) ?: "")
        showRestartChip(canRestart)
    }

    override fun onDestroy() {
        // Only the current instance clears the shared state, so destroying a background game
        // leaves the chip of the game in front untouched.
        if (current?.get() === this) { current = null; showRestartChip(false); CrashGuard.setGame(this, "") }
        webView?.let { view ->
            view.stopLoading()
            // Loading a blank page unloads the game page before the view is detached and
            // destroyed.
            view.loadUrl("about:blank")
            view.onPause()
            (view.parent as? ViewGroup)?.removeView(view)
            view.removeAllViews()
            view.destroy()
        }
        webView = null
        super.onDestroy()
    }
}
