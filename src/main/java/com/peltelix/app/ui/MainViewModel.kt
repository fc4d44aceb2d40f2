/*
 * Holds the kiosk's main screen state and drives game sessions, paid credit and the in-game
 * overlay. The UI observes the LiveData fields for balance, installed games, the active game, the
 * top-up prompt and toasts. selectGame checks the stored balance, launches the game, then starts a
 * session marker job and the overlay. Coin pulses from UsbCoinManager and other payments become
 * credit through CreditRepository. The companion instance lets other components reach the current
 * view model.
 */
package com.peltelix.app.ui

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.peltelix.app.credit.CreditRepository
import com.peltelix.app.credit.CreditTier
import com.peltelix.app.games.GameInfo
import com.peltelix.app.games.GameScanner
import com.peltelix.app.payment.UsbCoinManager
import com.peltelix.app.sync.FirebaseSync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainViewModel(app: Application) : AndroidViewModel(app) {

    private val context = app.applicationContext
    private val creditRepo = CreditRepository(context)

    /**
     * A missing credit record reads as 0. Through asLiveData the flow is collected only while
     * something observes it, so .value can still be null when nothing is observing.
     */
    val balanceSeconds = creditRepo.creditFlow
        .map { it?.balanceSeconds ?: 0L }
        .asLiveData()

    private val _games = MutableLiveData<List<GameInfo>>(emptyList())
    val games: LiveData<List<GameInfo>> = _games

    private val _activeGame = MutableLiveData<String?>(null)
    val activeGame: LiveData<String?> = _activeGame

    private val _showTopUp = MutableLiveData(false)
    val showTopUp: LiveData<Boolean> = _showTopUp

    private val _toastMessage = MutableLiveData<String?>(null)
    val toastMessage: LiveData<String?> = _toastMessage

    /**
     * Declared before init, which calls start() on it. Each batch of pulses is passed to
     * onCoinInserted.
     */
    private val coinManager = UsbCoinManager(context) { pulses -> onCoinInserted(pulses) }

    private val usbAttachReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            @Suppress("DEPRECATION")
            val device = intent.getParcelableExtra<UsbDevice>("device") ?: return
            coinManager.onDeviceAttached(device)
        }
    }

    private var usbReceiverRegistered = false
    /**
     * Marks a running session by the job's existence and active state. The job itself does no
     * work.
     */
    var timerJob: Job? = null
    private var sessionStartMs = 0L
    private var sessionStartBalance = 0L
    var lastGamePackage: String? = null
    // True while a game session is active
    var gameSessionActive = false

    init {
        // Points at the most recently created view model.
        instance = this
        viewModelScope.launch { creditRepo.ensureInitialised() }
        loadGames()
        coinManager.start()
        if (!usbReceiverRegistered) {
            // RECEIVER_NOT_EXPORTED limits this receiver to broadcasts sent from this app.
            context.registerReceiver(
                usbAttachReceiver,
                IntentFilter("com.peltelix.USB_ATTACHED"),
                Context.RECEIVER_NOT_EXPORTED
            )
            usbReceiverRegistered = true
        }
    }

    /**
     * Initialised after the init block, because properties and init blocks run in source order, so
     * init must not use it.
     */
    private val timerScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    fun loadGames() {
        _games.value = GameScanner.getInstalledGames(context)
    }

    fun selectGame(packageName: String) {
        // Set before the coroutine so the flag is already true when selectGame returns. It is
        // reset if the balance is empty or the launch fails.
        gameSessionActive = true
        timerScope.launch {
            val balance = creditRepo.getBalanceSeconds()
            if (balance <= 0L) {
                gameSessionActive = false
                // Kept even with no balance, so relaunchLastGame can retry this game after a
                // top-up.
                lastGamePackage = packageName
                _showTopUp.postValue(true)
                return@launch
            }

            _activeGame.postValue(packageName)
            lastGamePackage = packageName

            val launched = GameScanner.launchGame(context, packageName)
            if (!launched) {
                Log.e("MainViewModel", "Failed to launch game: $packageName")
                gameSessionActive = false
                _activeGame.postValue(null)
                return@launch
            }

            // Small delay to let game fully start before overlay appears
            delay(3000)
            // Runs only after the game launched and the 3-second delay has passed.
            startSession()
            OverlayService.start(context, packageName)
        }
    }

    fun startTimer() {
        // Cancelling first keeps at most one marker job alive.
        timerJob?.cancel()
        // Keep a session marker job alive until cancelled
        timerJob = timerScope.launch { while (isActive) delay(10_000) }
        Log.d("MainViewModel", "Session marker started, job=$timerJob")
    }

    /** Play starts (or resumes after a top-up): a new session record for logSessionEnd, and the marker. */
    fun startSession() {
        sessionStartMs = System.currentTimeMillis()
        startTimer()
        timerScope.launch { sessionStartBalance = creditRepo.getBalanceSeconds() }
    }

    fun pauseTimer() {
        Log.d("MainViewModel", "pauseTimer() called, cancelling job=$timerJob")
        // The reference is kept, so the cancelled job stays readable until startTimer or
        // clearActiveGame replaces it.
        timerJob?.cancel()
    }

    fun resumeTimer() {
        Log.d("MainViewModel", "resumeTimer() called")
        timerScope.launch {
            val balance = creditRepo.getBalanceSeconds()
            Log.d("MainViewModel", "resumeTimer balance=$balance")
            // Rereads the stored balance rather than the LiveData, so the result does not depend
            // on anyone observing it.
            if (balance > 0) startTimer()
        }
    }

    /** Overlay after 3 seconds */
    fun startOverlayDelayed(gamePackage: String) {
        lastGamePackage = gamePackage
        _activeGame.postValue(gamePackage)
        // Launch overlay after 3 seconds then broadcast gamePackage
        viewModelScope.launch {
            delay(3000)
            OverlayService.start(context, gamePackage)
            delay(500)
            val intent = Intent("com.peltelix.SET_GAME")
            intent.putExtra("package", gamePackage)
            // Limited to this app's own package. It is sent half a second after the overlay is
            // started.
            intent.setPackage(context.packageName)
            context.sendBroadcast(intent)
        }
    }

    fun pauseSession() {
        timerJob?.cancel()
        OverlayService.stop(context)
        _activeGame.postValue(null)

        val intent = Intent(context, TimeUpActivity::class.java).apply {
            putExtra(TimeUpActivity.EXTRA_GAME_PACKAGE, lastGamePackage)
            // The context is the application context, so NEW_TASK is needed to start an activity
            // from it. SINGLE_TOP reuses an instance already on top.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        context.startActivity(intent)
    }

    /** Logs the finished session locally and remotely */
    fun logSessionEnd() {
        // Returns early with no package, no recorded start, or a session under 2 seconds. For
        // example, a start at 10,000 ms and an end at 11,500 ms gives 1 s, so nothing is logged.
        val pkg = lastGamePackage ?: return
        if (sessionStartMs == 0L) return
        val durationSecs = (System.currentTimeMillis() - sessionStartMs) / 1000
        if (durationSecs < 2) return
        timerScope.launch {
            try {
                // A starting balance of 200 falls into the second branch and gives 500, while
                // exactly 30 gives 1.
                val tier = when {
                    sessionStartBalance <= 30L -> 1
                    sessionStartBalance <= 300L -> 500
                    sessionStartBalance <= 900L -> 1000
                    else -> 2000
                }
                creditRepo.logSession(pkg, sessionStartMs, durationSecs, tier)
                FirebaseSync.pushSession(context, pkg, sessionStartMs, durationSecs, tier)
            } catch (e: Exception) {
                Log.e("MainViewModel", "logSessionEnd error: ${e.message}")
            }
            // Runs even after a caught exception, so a repeated call returns early instead of
            // logging twice.
            sessionStartMs = 0L
        }
    }

    fun clearActiveGame() {
        gameSessionActive = false
        timerJob?.cancel()
        timerJob = null
        OverlayService.stop(context)
        // Sets .value directly, so this must be called on the main thread.
        _activeGame.value = null
    }

    fun onPaymentReceived(cents: Int, type: String) {
        // An amount that CreditTier does not recognise is dropped silently, with no toast.
        val tier = CreditTier.fromCents(cents) ?: return
        viewModelScope.launch {
            creditRepo.addCredit(tier, type)
            _toastMessage.postValue("${tier.label} added!")
            _showTopUp.postValue(false)
        }
    }

    private fun onCoinInserted(pulses: Int) {
        // Each pulse counts as 100 cents, so 3 pulses become 300 cents.
        onPaymentReceived(pulses * 100, "TOPUP_COIN")
    }

    fun dismissTopUp() {
        _showTopUp.value = false
    }

    /** Reconnect ViewModel to a game that is already running. */
    fun resumeGameWithPackage(packageName: String) {
        _activeGame.value = packageName
        lastGamePackage = packageName
        // Falls back to 0 when balanceSeconds has no value yet. In that case neither the overlay
        // nor the marker is started.
        val balance = balanceSeconds.value ?: 0L
        if (balance > 0) {
            // The marker starts at once, while the overlay waits 1.5 seconds.
            viewModelScope.launch {
                delay(1500)
                OverlayService.start(context)
            }
            startTimer()
        }
    }

    fun relaunchLastGame() {
        lastGamePackage?.let { pkg ->
            // The stored balance: balanceSeconds stops collecting while home is hidden.
            timerScope.launch { if (creditRepo.getBalanceSeconds() > 0) selectGame(pkg) }
        }
    }

    fun clearToast() { _toastMessage.value = null }

    override fun onCleared() {
        super.onCleared()
        coinManager.stop()
        timerScope.cancel()
        OverlayService.stop(context)
        if (usbReceiverRegistered) {
            // Any failure to unregister is swallowed.
            runCatching { context.unregisterReceiver(usbAttachReceiver) }
            usbReceiverRegistered = false
        }
    }

    fun simulateNayaxPayment(amountCents: Int) {}

    companion object {
        var instance: MainViewModel? = null
    }
}
