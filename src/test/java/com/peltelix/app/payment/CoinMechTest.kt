/*
 * Coin mech top-ups: the home screen's MainViewModel asks permission for an attached USB
 * device with the configured vendor/product ids (Robolectric's UsbManager holds it); granted through
 * the request's own PendingIntent as Android fills it in, each packet's non-zero bytes are pulses
 * worth 100 cents, credited as TOPUP_COIN with the "added" toast when that price is a tier, and
 * dropped when it is not. A replugged device replaces the old connection, and nothing reads once
 * home is gone. CoinMech stands in for the device's IN endpoint.
 */
package com.peltelix.app.payment

import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.app.PendingIntent
import com.peltelix.app.TestKiosk
import com.peltelix.app.credit.CreditTier
import com.peltelix.app.ui.MainActivity
import com.peltelix.app.ui.PayScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowUsbDeviceConnection
import java.util.concurrent.ConcurrentLinkedQueue

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CoinMechTest.CoinMech::class])
class CoinMechTest {

    /** The coin mech's IN endpoint: each queued packet is one read. */
    @Implements(UsbDeviceConnection::class)
    class CoinMech : ShadowUsbDeviceConnection() {
        @Implementation
        public override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
            val packet = packets.poll() ?: return (-1).also { Thread.sleep(timeout.toLong()) }
            packet.copyInto(buffer)
            return packet.size
        }
        companion object { val packets = ConcurrentLinkedQueue<ByteArray>() }
    }

    private fun coinMech(): UsbDevice {
        val intf = UsbInterface(0, 0, "coins", 3, 0, 0).apply { setEndpoints(arrayOf(UsbEndpoint(0x81, 3, 8, 10))) }
        val config = UsbConfiguration(1, "coins", 0, 50).apply { setInterfaces(arrayOf(intf)) }
        return UsbDevice.Builder("/dev/bus/usb/001/002", UsbCoinManager.COIN_MECH_VENDOR_ID, UsbCoinManager.COIN_MECH_PRODUCT_ID,
            0, 0, 0, "Coins", "Coin mech", "1.0", arrayOf(config), "1", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(pkg: String?) = "1" })
    }

    @Test fun pulsesOfATierBecomeCredit() {
        PayScreen.table()
        TestKiosk.activate()
        val device = coinMech()
        val usb = TestKiosk.app.getSystemService(UsbManager::class.java)
        shadowOf(usb).addOrUpdateUsbDevice(device, false)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        TestKiosk.idle(500)
        grant(device)
        CoinMech.packets += byteArrayOf(1, 0, 1, 1, 0, 1, 1, 0)      // 5 pulses: 5.00, a tier
        PayScreen.waitReal(1_500)
        CoinMech.packets += byteArrayOf(1, 1, 1, 0, 0, 0, 0, 0)      // 3 pulses: 3.00, no tier
        PayScreen.waitReal(1_500)
        assertEquals(listOf("TOPUP_COIN 500 600"), PayScreen.topUps())
        assertEquals("${CreditTier(500, 600).label} added!", ShadowToast.getTextOfLatestToast())

        // Plugged in again: the new connection replaces the old one, and the home screen's end stops reading.
        TestKiosk.app.sendBroadcast(Intent("com.peltelix.USB_ATTACHED").setPackage(TestKiosk.app.packageName).putExtra("device", device))
        grant(device)
        home.pause().stop().destroy()
        CoinMech.packets += byteArrayOf(1)
        PayScreen.waitReal(500)
        assertEquals(1, CoinMech.packets.size)
        CoinMech.packets.clear()
    }

    /** Android's answer to the permission request: the app's own PendingIntent, filled in with the device and the grant. */
    private fun grant(device: UsbDevice) {
        val asked = PendingIntent.getBroadcast(TestKiosk.app, 0, Intent("com.peltelix.USB_PERMISSION").setPackage(TestKiosk.app.packageName),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
        assertNotNull(asked)
        asked.send(TestKiosk.app, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        TestKiosk.idle(200)
    }
}
