/*
 * Runs the play clock of a game session. Once started, a main-thread coroutine ticks every second;
 * a tick takes one second of credit only while MainViewModel's session is on (gameSessionActive)
 * and its marker job runs, so a paused or ended session costs nothing. When the balance reaches
 * zero the session is logged and MainViewModel.pauseSession stops the overlay and opens
 * TimeUpActivity for the game. The loop ends by itself once no session is on, and start() brings
 * it back. overlayService is the running in-game overlay, if any (it sets and clears the field).
 */
package com.peltelix.app.ui

import android.app.Application
import android.content.Context
import com.peltelix.app.credit.CreditRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object TimerController {

    /** The in-game overlay while it runs; WebGameActivity drives its restart chip through it. */
    @Volatile var overlayService: OverlayService? = null

    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var ticker: Job? = null
    private var repo: CreditRepository? = null

    /** Starts the per-second tick unless it already runs. */
    fun start(ctx: Context) {
        if (repo == null) repo = CreditRepository(ctx.applicationContext)
        if (ticker?.isActive == true) return
        ticker = scope.launch {
            while (true) {
                delay(1000)
                val vm = MainViewModel.instance ?: break
                if (!vm.gameSessionActive) break
                // Paused (marker cancelled): the clock stands still but the loop stays.
                if (vm.timerJob?.isActive != true) continue
                val left = repo?.deductOneSecond() ?: break
                if (left <= 0L) {
                    vm.logSessionEnd()
                    vm.pauseSession()
                }
            }
        }
    }

    /**
     * Continues a paused session (the food panel closing, the pause screen's resume): the view
     * model restarts its marker if credit is left, and the tick runs again.
     */
    fun resume() {
        val vm = MainViewModel.instance ?: return
        vm.resumeTimer()
        start(vm.getApplication<Application>())
    }
}
