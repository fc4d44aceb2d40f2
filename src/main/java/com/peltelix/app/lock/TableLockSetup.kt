/*
 * Runs the wireless-debugging lock that TableLockActivity guides staff through, and publishes its
 * progress as the step stream. begin checks for Android 11+ and Wi-Fi, then waits for the pairing
 * code, which staff type into a notification (RemoteInput) that a receiver registered at runtime
 * picks up. With the code it finds Android's pairing service through NsdManager, pairs OakAdb,
 * finds the connect service, connects and runs `dpm set-device-owner` for this app's admin
 * receiver. The command's output decides Done (wireless debugging is then switched off again) or
 * the Failed problem. After CONNECT_FAILED, connectWithPort retries with the port staff read off
 * the Wireless debugging screen. cancel drops everything and returns to Idle.
 */
package com.peltelix.app.lock

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Icon
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import com.peltelix.app.admin.KioskDeviceAdminReceiver
import java.net.NetworkInterface
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Makes this app device owner through a one-time wireless-debugging pairing with the device's own
 * adb daemon (OakAdb).
 */
object TableLockSetup {

    sealed class Step {
        object Idle : Step()
        /** The pairing-code notification is up. */
        object Waiting : Step()
        object Working : Step()
        object Done : Step()
        /** detail carries the error or command output; it is blank when there is nothing to add. */
        data class Failed(val problem: Problem, val detail: String = "") : Step()
    }

    enum class Problem { NO_WIFI, OLD_ANDROID, NO_PAIR_SERVICE, PAIR_FAILED, CONNECT_FAILED, ACCOUNTS, USERS, OTHER }

    private const val ACTION = "com.peltelix.TABLE_LOCK_CODE"
    private const val KEY_CODE = "code"
    private const val CHANNEL = "oak_table_lock"
    private const val NOTIFICATION_ID = 7302
    /** DNS-SD types that Android's Wireless debugging advertises for pairing and for connecting. */
    private const val PAIR_SERVICE = "_adb-tls-pairing._tcp"
    private const val CONNECT_SERVICE = "_adb-tls-connect._tcp"
    private const val FIND_MS = 15_000L

    private val _step = MutableStateFlow<Step>(Step.Idle)
    val step: StateFlow<Step> = _step

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    private var receiver: BroadcastReceiver? = null

    /** True when this app is device owner, which is what the lock sets up. */
    fun isLocked(ctx: Context): Boolean = SoftLock.isDeviceOwner(ctx)

    /** Starts over: checks, then posts the pairing-code notification and waits (Waiting). */
    fun begin(ctx: Context) {
        val app = ctx.applicationContext
        cancel(app)
        // Wireless debugging arrived with Android 11 (API 30).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) { fail(Problem.OLD_ANDROID); return }
        if (!onWifi(app)) { fail(Problem.NO_WIFI); return }
        listenForCode(app)
        showNotice(app)
        _step.value = Step.Waiting
    }

    fun cancel(ctx: Context) {
        job?.cancel(); job = null
        stopListening(ctx.applicationContext)
        _step.value = Step.Idle
    }

    /** Connects on the port typed by staff (the pairing already took place) and locks. */
    fun connectWithPort(ctx: Context, port: Int) {
        val app = ctx.applicationContext
        work { connectAndLock(app, port) }
    }

    private fun fail(p: Problem, detail: String = "") { _step.value = Step.Failed(p, detail) }

    /** Runs one attempt in the background as Working; an unexpected error ends it as OTHER. */
    private fun work(block: suspend () -> Unit) {
        job?.cancel()
        _step.value = Step.Working
        job = scope.launch {
            try { block() }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { fail(Problem.OTHER, e.message ?: e.javaClass.name) }
        }
    }

    private suspend fun pairAndLock(app: Context, code: String) {
        val pairPort = findPort(app, PAIR_SERVICE) ?: return fail(Problem.NO_PAIR_SERVICE)
        val paired = runCatching { OakAdb.get(app).pair(pairPort, code) }
        if (paired.getOrNull() != true) return fail(Problem.PAIR_FAILED, paired.exceptionOrNull()?.message.orEmpty())
        val port = findPort(app, CONNECT_SERVICE) ?: return fail(Problem.CONNECT_FAILED)
        connectAndLock(app, port)
    }

    private fun connectAndLock(app: Context, port: Int) {
        val adb = OakAdb.get(app)
        val connected = runCatching { adb.connect(port) }
        if (connected.getOrNull() != true) return fail(Problem.CONNECT_FAILED, connected.exceptionOrNull()?.message.orEmpty())
        val admin = KioskDeviceAdminReceiver.getComponentName(app).flattenToShortString()
        val out = adb.shell("dpm set-device-owner $admin")
        when {
            // Android answers "Success: Device owner set to package …".
            out.contains("Success") -> {
                // Switching it off drops this very connection, so whatever it answers is ignored.
                runCatching { adb.shell("settings put global adb_wifi_enabled 0") }
                _step.value = Step.Done
            }
            // "… because there are already some accounts on the device"
            out.contains("account", ignoreCase = true) -> fail(Problem.ACCOUNTS, out)
            // "… because there are already several users on the device"
            out.contains("user", ignoreCase = true) -> fail(Problem.USERS, out)
            else -> fail(Problem.OTHER, out)
        }
    }

    private fun onWifi(app: Context): Boolean = runCatching {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        cm.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }.getOrDefault(false)

    /**
     * The port of the first service of this type that resolves to an address of this device, or
     * null when none shows within FIND_MS.
     */
    private suspend fun findPort(app: Context, type: String): Int? {
        val nsd = app.getSystemService(NsdManager::class.java) ?: return null
        val found = CompletableDeferred<Int?>()
        val listener = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(info: NsdServiceInfo) {
                nsd.resolveService(info, object : NsdManager.ResolveListener {
                    override fun onServiceResolved(resolved: NsdServiceInfo) {
                        // Other tables on the same Wi-Fi advertise too; only our own address counts.
                        if (runCatching { NetworkInterface.getByInetAddress(resolved.host) != null }.getOrDefault(false)) found.complete(resolved.port)
                    }
                    override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {}
                })
            }
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) { found.complete(null) }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onServiceLost(info: NsdServiceInfo) {}
        }
        if (runCatching { nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener) }.isFailure) return null
        return try { withTimeoutOrNull(FIND_MS) { found.await() } }
        finally { runCatching { nsd.stopServiceDiscovery(listener) } }
    }

    /** Registers the receiver for the code typed into the notification. */
    private fun listenForCode(app: Context) {
        val codeReceiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                val code = RemoteInput.getResultsFromIntent(intent)?.getCharSequence(KEY_CODE)?.toString()?.trim()
                if (code.isNullOrEmpty()) return
                stopListening(app)
                work { pairAndLock(app, code) }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(codeReceiver, IntentFilter(ACTION), Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            app.registerReceiver(codeReceiver, IntentFilter(ACTION))
        }
        receiver = codeReceiver
    }

    private fun stopListening(app: Context) {
        receiver?.let { runCatching { app.unregisterReceiver(it) } }
        receiver = null
        runCatching { app.getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID) }
    }

    /** The notification with the "Enter code" reply field. */
    private fun showNotice(app: Context) {
        val nm = app.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(NotificationChannel(CHANNEL, TableLockActivity.forDevice("Lock this table"), NotificationManager.IMPORTANCE_HIGH))
        // Mutable, so Android can add the typed text to the broadcast.
        val pi = PendingIntent.getBroadcast(app, NOTIFICATION_ID, Intent(ACTION).setPackage(app.packageName),
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val input = RemoteInput.Builder(KEY_CODE).setLabel("6-digit pairing code").build()
        val action = Notification.Action.Builder(Icon.createWithResource(app, android.R.drawable.ic_lock_lock), "Enter code", pi)
            .addRemoteInput(input).build()
        val n = Notification.Builder(app, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle(TableLockActivity.forDevice("Lock this table"))
            .setContentText("Tap Enter code and type the 6 digits from the pairing box.")
            .setOngoing(true)
            .addAction(action)
            .build()
        nm.notify(NOTIFICATION_ID, n)
    }
}
