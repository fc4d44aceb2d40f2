/*
 * Prepares the kiosk process when it starts: it installs crash handling first, mutes system
 * sounds, and starts the cloud, credit, food-bonus and updater services. It then sets up cashless
 * payments. A stored flag chooses simulation mode before NayaxManager.init runs, and accepted
 * bills are loaded as credit on a background coroutine. Finally it registers activity callbacks
 * that, on every resume, bring lock-task mode into line with whether a Cloud session is active.
 * Outside device-owner mode, they fall back to SoftLock instead.
 */
package com.peltelix.app

import android.app.Activity
import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.util.Log
import com.peltelix.app.admin.KioskDeviceAdminReceiver
import com.peltelix.app.cloud.Cloud
import com.peltelix.app.credit.CreditTier
import com.peltelix.app.games.GameScanner
import com.peltelix.app.kiosk.BundledApkInstaller
import com.peltelix.app.kiosk.KioskHome
import com.peltelix.app.lock.SoftLock
import com.peltelix.app.payment.NayaxManager
import com.peltelix.app.ui.FoodBonus
import com.peltelix.app.update.Updater
import com.peltelix.app.util.CrashGuard
import kotlinx.coroutines.launch

class KioskApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        // ── Crash handling (before anything else is started) ─────────
        CrashGuard.install(this)
        CrashGuard.checkUnexpectedStop(this)
        CrashGuard.startWatchdog(this)
        // CrashGuard is given this predicate rather than a fixed value, so the revive decision
        // reflects the Cloud and SoftLock state at the moment it is evaluated.
        CrashGuard.startRevive(this) {
            // Revive only while a Cloud session is active and staff
            // has not chosen to exit.
            Cloud.isActive() && !SoftLock.staffExited(this@KioskApplication)
        }

        // Mute the system stream at startup
        try {
            val audioManager =
                getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Flags of 0 mean no volume UI is shown. Any failure is swallowed so that startup
            // continues with sound unchanged.
            audioManager.adjustStreamVolume(
                AudioManager.STREAM_SYSTEM,
                AudioManager.ADJUST_MUTE,
                0
            )
        } catch (_: Exception) {
        }

        // ── Cloud + credit + updater ──────────────────────────────────
        Cloud.init(this)
        CreditTier.bind(this)
        FoodBonus.load(this)
        Updater.start(this)

        // ── Nayax / cashless ─────────────────────────────────────────
        // Simulation mode is read from the "payments" preferences.
        val paymentsPrefs = getSharedPreferences("payments", MODE_PRIVATE)
        // When the key is absent the default is true, so payments stay simulated until the
        // preference is explicitly saved as false. It is assigned before NayaxManager.init so that
        // init sees the chosen mode.
        NayaxManager.SIMULATION_MODE =
            paymentsPrefs.getBoolean("nayax_test_mode", true)
        // Install the apps packaged inside the APK if needed.
        BundledApkInstaller.installIfNeeded(this)
        // Both callbacks only log. Credit is loaded solely through billCallback below.
        NayaxManager.init(
            this,
            { amountCents ->
                Log.d("KioskApp", "Nayax payment approved: $amountCents cents")
            },
            {
                Log.d("KioskApp", "Nayax payment denied")
            }
        )

        // Bill-acceptor callback: load credit as soon as a bill is accepted.
        NayaxManager.setBillCallback { tier ->
            Log.d("KioskApp", "Bill accepted: ${tier.label}")
            val creditRepo = com.peltelix.app.credit.CreditRepository(applicationContext)
            kotlinx.coroutines.CoroutineScope(
                kotlinx.coroutines.Dispatchers.IO
            ).launch {
                // Each accepted bill creates a new IO scope that is not tied to any lifecycle, so
                // the database write runs off the main thread. It is tagged with the source
                // "TOPUP_BILL".
                creditRepo.addCredit(tier, "TOPUP_BILL")
            }
        }

        // The callbacks stay registered for the whole process lifetime, and only onActivityResumed
        // does any work.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                // Self-heal the kiosk lock-task state on every resume:
                // keep lock-task mode while Cloud is active, otherwise
                // release it.
                try {
                    // Without a DevicePolicyManager the method returns and nothing is changed.
                    val dpm = activity.getSystemService(DevicePolicyManager::class.java)
                        ?: return
                    if (!dpm.isDeviceOwnerApp(activity.packageName)) {
                        // Outside device-owner mode only the soft lock applies.
                        SoftLock.ensure(activity)
                        return
                    }
                    val am =
                        activity.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
                    // With no session, lock-task mode is stopped only if some mode is active, and
                    // the kiosk home is cleared.
                    if (!Cloud.isActive()) {
                        // No active session: the lock is released.
                        if (am.lockTaskModeState != android.app.ActivityManager.LOCK_TASK_MODE_NONE) {
                            activity.stopLockTask()
                        }
                        KioskHome.clear(activity)
                        return
                    }
                    // The kiosk home is set on every resume during a session, even when lock-task
                    // mode is already LOCKED and the rest is skipped.
                    KioskHome.set(activity)
                    if (am.lockTaskModeState != android.app.ActivityManager.LOCK_TASK_MODE_LOCKED) {
                        // Make sure the allowed packages are in the whitelist.
                        if (!dpm.isLockTaskPermitted(activity.packageName)) {
                            val admin =
                                KioskDeviceAdminReceiver.getComponentName(activity)
                            // The whitelist is ALLOWED_PACKAGES plus this app, deduplicated. It is
                            // written only while this app is not yet permitted.
                            dpm.setLockTaskPackages(
                                admin,
                                (GameScanner.ALLOWED_PACKAGES + activity.packageName)
                                    .distinct()
                                    .toTypedArray()
                            )
                            // LOCK_TASK_FEATURE_NONE turns off every system UI feature, such as
                            // the status bar, home and notifications, while the task is locked.
                            dpm.setLockTaskFeatures(
                                admin,
                                DevicePolicyManager.LOCK_TASK_FEATURE_NONE
                            )
                        }
                        // In screen-pinning mode, startLockTask alone would not give full
                        // lock-task mode, so pinning is ended first. For example, PINNED leads to
                        // stopLockTask and then startLockTask, which ends in LOCKED.
                        if (am.lockTaskModeState ==
                            android.app.ActivityManager.LOCK_TASK_MODE_PINNED
                        ) {
                            // Step out pin mode and re-enter true lock-task mode.
                            activity.stopLockTask()
                        }
                        activity.startLockTask()
                    }
                } catch (e: Exception) {
                    // Any failure is only logged, so a resume never crashes because of the lock
                    // logic.
                    Log.e("KioskApplication", "lock task self-heal failed: ${e.message}")
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    override fun onTerminate() {
        super.onTerminate()
    }
}
