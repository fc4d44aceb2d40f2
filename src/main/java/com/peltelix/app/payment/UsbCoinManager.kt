/*
 * Connects to a USB coin mechanism and turns the data it sends into pulse counts passed to a
 * callback. start registers a receiver for permission answers and asks permission for a matching
 * device that is already attached, and onDeviceAttached does the same for devices plugged in
 * later. When permission is granted, openDevice picks the first IN endpoint of interface 0, then
 * opens and claims that interface, and startReadLoop polls it off the main thread, switching to
 * the main thread only to report pulses. stop cancels the read job, closes the connection and
 * unregisters the receiver.
 */
package com.peltelix.app.payment

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Handles physical coin acceptance via a USB coin mech.
 *
 * On detection, the device is opened via UsbManager and data is read from the first
 * IN endpoint of its first interface. Every non-zero byte in a received packet is
 * counted as one pulse, and the pulse count is reported on the main thread.
 *
 * Call [start] to begin listening and [stop] to release the device and receiver.
 */
class UsbCoinManager(
    private val context: Context,
    private val onCoinInserted: (pulses: Int) -> Unit
) {
    companion object {
        private const val TAG = "UsbCoinManager"
        /**
         * The same action string builds the PendingIntent and the IntentFilter, so the receiver
         * reacts only to answers to this class's own permission requests.
         */
        private const val ACTION_USB_PERMISSION = "com.peltelix.USB_PERMISSION"

        // Replace these with the actual IDs of your coin mech.
        const val COIN_MECH_VENDOR_ID  = 0x0000
        const val COIN_MECH_PRODUCT_ID = 0x0000

        /**
         * Each bulkTransfer call waits at most this long, so the loop checks isActive at least
         * every 100 ms and a cancel from stop takes effect even when no data arrives.
         */
        private const val READ_TIMEOUT_MS = 100
    }

    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * Reads block, so they run on the IO dispatcher. SupervisorJob keeps a failed child from
     * cancelling the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private var usbDevice: UsbDevice? = null
    private var usbConnection: UsbDeviceConnection? = null
    private var usbEndpoint: UsbEndpoint? = null
    private var readJob: Job? = null

    // Receiver for USB permission responses
    private val permissionReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            if (intent.action != ACTION_USB_PERMISSION) return
            val device: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
            // A missing grant flag defaults to false, and a missing device parcel also counts as a
            // denial.
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && device != null) {
                Log.i(TAG, "USB permission granted for ${device.deviceName}")
                openDevice(device)
            } else {
                Log.w(TAG, "USB permission denied")
            }
        }
    }

    fun start() {
        val filter = IntentFilter(ACTION_USB_PERMISSION)
        // The receiver is registered before detectAndRequest runs, so an answer that arrives right
        // after the request is not lost.
        context.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)

        // Check if already plugged in at startup
        detectAndRequest()
    }

    fun stop() {
        // The job is cancelled before the connection is closed, so the loop stops issuing
        // transfers on that connection.
        readJob?.cancel()
        usbConnection?.close()
        // unregisterReceiver throws if the receiver is not registered, for example when stop runs
        // twice or without start, so runCatching absorbs that error.
        runCatching { context.unregisterReceiver(permissionReceiver) }
    }

    /**
     * If your app handles ACTION_USB_DEVICE_ATTACHED broadcasts,
     * call this when the event fires for a matching device.
     */
    fun onDeviceAttached(device: UsbDevice) {
        Log.i(TAG, "USB device attached: vid=${device.vendorId} pid=${device.productId}")
        if (matchesFilter(device)) requestPermission(device)
    }

    // ------------------------------------------------------------------
    // Internal USB plumbing
    // ------------------------------------------------------------------

    private fun detectAndRequest() {
        // Request permission for the first attached device that passes the filter
        val device = usbManager.deviceList.values
            .filter { matchesFilter(it) }
            .firstOrNull()

        // Only one device is requested. If none is attached, nothing happens until
        // onDeviceAttached is called.
        if (device != null) requestPermission(device)
    }

    private fun matchesFilter(device: UsbDevice): Boolean {
        // Only the coin mech with the configured vendor/product IDs is accepted.
        val vid = device.vendorId.toString(16)
        // The hex strings are used only for the debug log. For example, a vendorId of 1234 is
        // logged as 0x4d2, while the match itself compares integers.
        val pid = device.productId.toString(16)
        Log.d(TAG, "Found USB device — vid=0x$vid pid=0x$pid name=${device.deviceName}")
        // Both IDs must match exactly for a device to be accepted.
        return device.vendorId == COIN_MECH_VENDOR_ID && device.productId == COIN_MECH_PRODUCT_ID
    }

    private fun requestPermission(device: UsbDevice) {
        // FLAG_MUTABLE lets Android add the device and grant extras; the package keeps it explicit.
        val permissionIntent = PendingIntent.getBroadcast(
            context, 0, Intent(ACTION_USB_PERMISSION).setPackage(context.packageName),
            PendingIntent.FLAG_MUTABLE
        )
        usbManager.requestPermission(device, permissionIntent)
    }

    private fun openDevice(device: UsbDevice) {
        // A replugged device's grant arrives again: the earlier read job and connection end first.
        readJob?.cancel()
        usbConnection?.close()
        usbDevice = device

        // Find the first IN endpoint
        val intf = device.getInterface(0)
        // Only interface 0 is searched, and the first endpoint whose direction is USB_DIR_IN is
        // kept.
        for (i in 0 until intf.endpointCount) {
            val ep = intf.getEndpoint(i)
            if (ep.direction == UsbConstants.USB_DIR_IN) {
                usbEndpoint = ep
                break
            }
        }

        if (usbEndpoint == null) {
            Log.e(TAG, "No IN endpoint found on coin mech")
            return
        }

        // If openDevice returns null, usbConnection stays null and no read loop starts.
        usbConnection = usbManager.openDevice(device)?.also { conn ->
            conn.claimInterface(intf, true)
            Log.i(TAG, "Coin mech connected — starting read loop")
            startReadLoop(conn)
        }
    }

    private fun startReadLoop(conn: UsbDeviceConnection) {
        val endpoint = usbEndpoint ?: return
        // The buffer holds at least 8 bytes: a maxPacketSize of 64 gives 64 bytes, and 0 gives 8.
        // The same buffer is reused on every pass.
        val buffer = ByteArray(maxOf(endpoint.maxPacketSize, 8))
        readJob = scope.launch {
            while (isActive) {
                val bytesRead = conn.bulkTransfer(endpoint, buffer, buffer.size, READ_TIMEOUT_MS)
                // bulkTransfer returns a negative value on timeout or error, so only positive
                // counts are processed and the loop simply retries otherwise.
                if (bytesRead > 0) {
                    val hex = buffer.take(bytesRead).joinToString(" ") { "0x" + it.toUByte().toString(16) }
                    Log.d(TAG, "Coin mech data ($bytesRead bytes): $hex")
                    // Each non-zero byte counts as one pulse
                    val pulses = buffer.take(bytesRead).count { it != 0.toByte() }
                    if (pulses > 0) {
                        // The callback runs on the main thread, and the read loop waits for it to
                        // return before it reads again.
                        withContext(Dispatchers.Main) {
                            onCoinInserted(pulses)
                        }
                    }
                }
            }
        }
    }
}
