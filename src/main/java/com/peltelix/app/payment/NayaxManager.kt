package com.peltelix.app.payment

import android.content.Context
import android.util.Log
import com.peltelix.app.credit.CreditTier
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * NayaxManager — Cashless (MDB)
 *
 * SIMULATION_MODE = true  → posts success after 2s (default, no hardware needed)
 * SIMULATION_MODE = false → raw MDB serial on /dev/ttyUSB5 @ 9600
 *
 * Uses File I/O + system stty to configure the port. Frames are written
 * as raw bytes through a FileOutputStream.
 *
 * How it works:
 *   init() opens the port, starts a background reader, then writes
 *   0x10 0x10 (reset), SETUP CONFIG, SETUP PRICES and ENABLE.
 *   requestPayment() writes SETUP PRICES + VEND REQUEST.
 *   When the reader sees 1005 (approved) it writes VEND SUCCESS and
 *   calls onPaymentApproved.
 *
 * Frame format:
 *   [data…] [checksum]
 *   checksum = sum of all bytes & 0xFF
 */
object NayaxManager {

    var SIMULATION_MODE = true
    var SERIAL_PORT      = "/dev/ttyUSB5"
    const val BAUD_RATE  = 9600
    private const val TAG = ""
    private const val CALIBRATION_MODE = false

    private var onPaymentApproved: ((Int) -> Unit)? = null
    private var onPaymentDenied:   (() -> Unit)?   = null

    private var portFile:    File?              = null
    private var outputStream: FileOutputStream? = null
    private var inputStream:  FileInputStream?  = null
    private var initialized  = false
    // Set by the init sequence after ENABLE and any queued VEND REQUEST; until then requests wait.
    private var ready        = false
    private var readerJob:   Job?               = null

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Amount queued before init completes
    private var pendingAmountCents = 0
    private var vendRequestSent    = false
    private var approvedThisCycle  = false

    fun setCallbacks(onApproved: (Int) -> Unit, onDenied: () -> Unit) {
        onPaymentApproved = onApproved
        onPaymentDenied   = onDenied
    }

    fun init(context: Context, onApproved: (Int) -> Unit, onDenied: () -> Unit) {
        onPaymentApproved = onApproved
        onPaymentDenied   = onDenied
        if (SIMULATION_MODE) { Log.d(TAG, "Simulation mode active"); return }
        if (initialized)     { Log.d(TAG, "Already initialized");    return }
        scope.launch {
            try {
                findAndOpenPort()
                initialized = true
                startReader()
                delay(300)
                runInitSequence()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to open serial port: ${e.message}")
            }
        }
    }

    /**
     * Probe several common serial device paths and use whichever one can
     * actually be opened and configured. SERIAL_PORT is updated to the
     * working path.
     */
    private fun findAndOpenPort() {
        val candidates = buildList {
            add(SERIAL_PORT)
            for (i in 0..9) add("/dev/ttyUSB$i")
        }

        for (path in candidates.distinct()) {
            val f = File(path)
            if (!f.exists()) continue
            try {
                configurePort(path)
                outputStream = FileOutputStream(f, false)
                inputStream  = FileInputStream(f)
                portFile = f
                SERIAL_PORT = path
                Log.d(TAG, "Opened serial port: $path")
                return
            } catch (e: Exception) {
                Log.d(TAG, "Could not open $path: ${e.message}")
            }
        }
        throw IOException("No usable Nayax serial port found among: $candidates")
    }

    private fun configurePort(port: String) {
        try {
            val proc = Runtime.getRuntime().exec(
                arrayOf("stty", "", port, "9600", "", "-cstopb",
                    "-parenb", "-hupcl", "clocal", "raw", "-echo")
            )
            val exit = proc.waitFor()
            Log.d(TAG, "stty $port exit=$exit")
        } catch (e: Exception) {
            // Non-fatal — port may already be configured
            Log.d(TAG, "stty failed (may already be configured): ${e.message}")
        }
    }

    // ── Init sequence ─────────────────────────────────────────────────────

    private suspend fun runInitSequence() {
        Log.d(TAG, "Starting Nayax MDB init sequence")

        send(byteArrayOf(0x10, 0x10))
        delay(1000)

        send(buildSetupConfig())
        delay(500)

        send(buildSetupPrices(if (pendingAmountCents > 0) pendingAmountCents else 1))
        delay(500)

        send(byteArrayOf())   // ENABLE
        delay(500)

        Log.d(TAG, "Nayax enabled — ready for VEND REQUEST")

        // If a payment was queued while initializing, send it now
        val queued = pendingAmountCents
        if (queued > 0 && !vendRequestSent) {
            sendVendRequest(queued)
        }
        ready = true
        delay(300)

        runBillValidatorInitSequence()
    }

    // ── MDB frame builders ────────────────────────────────────────────────

    private fun buildSetupConfig(): ByteArray {
        return appendChecksum(byteArrayOf())
    }

    private fun buildSetupPrices(cents: Int): ByteArray {
        return appendChecksum(byteArrayOf())
    }

    private fun buildVendRequest(cents: Int, item: Int): ByteArray {
        return appendChecksum(byteArrayOf())
    }

    private fun buildVendSuccess(item: Int): ByteArray {
        return appendChecksum(byteArrayOf())
    }

    private fun appendChecksum(data: ByteArray): ByteArray {
        val sum = data.fold(0) { acc, b -> (acc + (b.toInt() and 0xFF)) and 0xFF }
        return data + sum.toByte()
    }

    // ── Background reader ─────────────────────────────────────────────────

    private val asciiBuffer = StringBuilder()

    private fun startReader() {
        readerJob = scope.launch {
            val buf = ByteArray(64)
            Log.d(TAG, "Reader started on $SERIAL_PORT")
            while (isActive && initialized) {
                try {
                    val ins = inputStream ?: break
                    if (ins.available() > 0) {
                        val n = ins.read(buf)
                        if (n > 0) {
                            val hex = buf.copyOf(n)
                                .joinToString(" ") { "".format(it.toInt() and 0xFF) }
                            Log.d(TAG, "EVENT: $hex")
                            asciiBuffer.append(String(buf, 0, n, Charsets.US_ASCII))
                            drainAsciiBuffer()
                        }
                    } else {
                        delay(50)
                    }
                } catch (e: Exception) {
                    if (initialized) Log.e(TAG, "Reader error: ${e.message}")
                    delay(200)
                }
            }
            Log.d(TAG, "Reader stopped")
        }
    }

    // Events arrive as ASCII text, each terminated by \r\n
    private fun drainAsciiBuffer() {
        while (true) {
            val idx = asciiBuffer.indexOf("\r\n")
            if (idx < 0) break
            val raw = asciiBuffer.substring(0, idx)
            asciiBuffer.delete(0, idx + 2)
            val event = raw.trim().uppercase().replace(" ", "")
            if (event.isNotEmpty()) handleEvent(event)
        }
        // Junk guard — avoid unbounded growth if something weird floods in
        if (asciiBuffer.length > 256) asciiBuffer.clear()
    }

    private fun handleEvent(text: String) {
        when {
            text.startsWith("1005") -> {
                Log.d(TAG, "VEND APPROVED — sending VEND SUCCESS")
                approvedThisCycle = true
                scope.launch {
                    send(buildVendSuccess(1))
                    delay(150)
                    val cents = pendingAmountCents
                    pendingAmountCents = 0
                    vendRequestSent    = false
                    withContext(Dispatchers.Main) {
                        onPaymentApproved?.invoke(cents)
                    }
                }
            }
            text.startsWith("1004") -> {
                if (approvedThisCycle) {
                    // A 1004 right after an approval only closes the session;
                    // it must not be reported as a denied payment.
                    Log.d(TAG, "Session closed after approval — ignoring trailing 1004")
                    approvedThisCycle = false
                } else {
                    Log.d(TAG, "Session ended without approval")
                    pendingAmountCents = 0
                    vendRequestSent    = false
                    scope.launch {
                        withContext(Dispatchers.Main) { onPaymentDenied?.invoke() }
                    }
                }
            }
            text.startsWith("30") -> handleBillEvent(text.removePrefix("30"))
            else -> Log.d(TAG, "Unhandled event: $text")
        }
    }

    // ── Public API ────────────────────────────────────────────────────────

    fun requestPayment(amountCents: Int) {
        if (SIMULATION_MODE) {
            scope.launch {
                delay(2000)
                withContext(Dispatchers.Main) { onPaymentApproved?.invoke(amountCents) }
            }
            return
        }

        pendingAmountCents = amountCents
        Log.d(TAG, "Payment requested: $amountCents cents")

        if (ready) {
            sendVendRequest(amountCents)
        } else {
            Log.d(TAG, "Not yet initialized — will send VEND REQUEST once init completes")
        }
    }

    private fun sendVendRequest(cents: Int) {
        approvedThisCycle = false
        scope.launch {
            send(buildSetupPrices(cents))
            delay(300)
            send(buildVendRequest(cents, 1))
            vendRequestSent = true
            Log.d(TAG, "VEND REQUEST sent for $cents cents — waiting for card tap")
        }
    }

    private fun send(bytes: ByteArray) {
        try {
            outputStream?.write(bytes)
            outputStream?.flush()
            Log.d(TAG, "${bytes.joinToString(" ") { "".format(it.toInt() and 0xFF) }}")
        } catch (e: Exception) {
            Log.e(TAG, "Send error: ${e.message}")
        }
    }

    fun stop() {
        initialized = false
        ready = false
        billValidatorReady = false
        pendingArmRequest = false
        readerJob?.cancel()
        scope.coroutineContext.cancelChildren()
        try { outputStream?.close() } catch (_: Exception) {}
        try { inputStream?.close()  } catch (_: Exception) {}
        outputStream = null
        inputStream  = null
    }

    // ── Bill validator (MDB, driven over the same serial port as the card
    // reader) ─────────────────────────────────────────────────────────────
    //
    // BILL_ACCEPTOR_ENABLED gates the whole bill validator: init, arm and
    // disarm all do nothing while it is false.
    //
    // The enable mask is 16 bits wide, split into two bytes — bit N of the
    // mask = bill TYPE index N. It is built from the keys of
    // BILL_TYPE_TO_CENTS, so only mapped types are ever enabled.
    var BILL_ACCEPTOR_ENABLED = false

    // Bill event type index -> credit cents. Any other type index is not
    // enabled and is never credited.
    private val BILL_TYPE_TO_CENTS: Map<Int, Int> = mapOf(
        0 to 500,
        1 to 2000,
    )

    // Fired when a bill is accepted+credited (via handleBillEvent) — the payment
    // screen can listen for this, like onPaymentApproved for the 1005 event.
    private var onBillAccepted: ((CreditTier) -> Unit)? = null

    fun setBillCallback(onAccepted: (CreditTier) -> Unit) {
        onBillAccepted = onAccepted
    }

    private fun appendChecksumBill(data: ByteArray): ByteArray = appendChecksum(data)

    private fun buildBillReset(): ByteArray = appendChecksumBill(byteArrayOf())

    private fun buildBillSetup(): ByteArray = appendChecksumBill(byteArrayOf())

    private fun buildBillTypeEnable(): ByteArray {
        var flags = 0
        for (typeIndex in BILL_TYPE_TO_CENTS.keys) flags = flags or (1 shl typeIndex)
        val hi = (flags shr 8) and 0xFF
        val lo = flags and 0xFF
        val data = byteArrayOf(
            0x34,
            hi.toByte(), lo.toByte(),   // enable
            hi.toByte(), lo.toByte(),  // escrow per type
        )
        return appendChecksumBill(data)
    }

    // ESCROW with "stack": a bill held in escrow goes into the cashbox.
    private fun buildBillEscrowStack(): ByteArray = appendChecksumBill(byteArrayOf(0x35, 0x01))

    private fun buildBillTypeDisableAll(): ByteArray {
        return appendChecksumBill(byteArrayOf())
    }

    // Set once the bill validator init sequence has finished.
    private var billValidatorReady = false

    // Set by armBillAcceptance() when it's called before the bill validator's
    // init sequence has finished — applied automatically once init
    // completes, so a payment screen entered during startup still gets armed.
    private var pendingArmRequest = false

    private suspend fun runBillValidatorInitSequence() {
        if (!BILL_ACCEPTOR_ENABLED) {
            Log.d(TAG, "Bill acceptor disabled (BILL_ACCEPTOR_ENABLED=false) — skipping init")
            return
        }
        Log.d(TAG, "Starting bill validator MDB init sequence (RESET + SETUP) — acceptance stays OFF until a payment screen explicitly arms it")

        // All bill types are disabled at the end of init; only
        // armBillAcceptance() enables them.
        send(buildBillReset())
        delay(1000)
        send(buildBillSetup())
        delay(500)
        send(buildBillTypeDisableAll())
        delay(300)

        Log.d(TAG, "Bill validator initialized — acceptance is OFF")
        billValidatorReady = true

        if (pendingArmRequest) {
            pendingArmRequest = false
            Log.d(TAG, "Applying arm request that arrived before init finished")
            armBillAcceptance()
        }
    }

    /**
     * Arms the bill validator — call this from the payment screen once the user
     * has actually chosen to pay with cash, not at app startup.
     */
    fun armBillAcceptance() {
        if (!BILL_ACCEPTOR_ENABLED) return
        if (!billValidatorReady) {
            Log.d(TAG, "Arm requested before bill validator init finished — will apply once ready")
            pendingArmRequest = true
            return
        }
        Log.d(TAG, "Arming bill acceptance")
        scope.launch { send(buildBillTypeEnable()) }
    }

    /**
     * Disarms bill acceptance — call when leaving the payment screen, on
     * timeout, or on purchase-canceled, so a bill can't be accepted after
     * the user has moved on. Also drops a pending arm request.
     */
    fun disarmBillAcceptance() {
        if (!BILL_ACCEPTOR_ENABLED) return
        pendingArmRequest = false
        if (!billValidatorReady) return
        Log.d(TAG, "Disarming bill acceptance")
        scope.launch { send(buildBillTypeDisableAll()) }
    }

    private fun handleBillEvent(payload: String) {
        Log.d(TAG, "BILL EVENT raw: $payload")
        if (payload.isEmpty()) return
        val statusByte = payload.substring(0, minOf(2, payload.length)).toIntOrNull(16)
            ?: return

        // A bill status byte is 1yyyxxxx: routing yyy, type xxxx. Only a
        // stacked bill (000) is credited; one in escrow (001) is stacked
        // below; anything else is logged and dropped, never credited.
        val routing = (statusByte shr 4) and 0x07
        if (statusByte < 0x80 || routing > 1) {
            Log.d(TAG, "BILL EVENT non-accept status byte: ${"".format(statusByte)}")
            return
        }
        val typeIndex = statusByte and 0x0F

        Log.d(TAG, "BILL EVENT raw type=$typeIndex (statusByte=${"".format(statusByte)})")

        val cents = BILL_TYPE_TO_CENTS[typeIndex]
        if (cents == null) {
            // Unmapped types are never enabled, so this means the type index
            // mapping doesn't match the validator.
            Log.e(TAG, "BILL EVENT unexpected type=$typeIndex — no amount mapped, NOT crediting. " +
                    "This note should have been hardware-rejected; check BILL_TYPE_TO_CENTS and " +
                    "buildBillTypeEnable() in NayaxManager.kt against this type index.")
            return
        }

        val tier = CreditTier.fromCents(cents)
        if (tier == null) {
            Log.e(TAG, "BILL EVENT type=$typeIndex identified as ${cents}c but no matching " +
                    "CreditTier exists in the current pricing — NOT crediting.")
            return
        }

        if (routing == 1) {
            // Sent on to the cashbox; credited once the validator reports it
            // stacked. A bill that can't be credited stays in escrow and is returned.
            Log.d(TAG, "BILL ESCROWED: type=$typeIndex -> stacking")
            scope.launch { send(buildBillEscrowStack()) }
            return
        }

        Log.d(TAG, "BILL ACCEPTED: type=$typeIndex -> ${tier.label}")
        scope.launch {
            withContext(Dispatchers.Main) { onBillAccepted?.invoke(tier) }
        }
    }
}
