/*
 * The card reader path of buying play time: with payments/nayax_test_mode false the app
 * starts the reader on NayaxManager.SERIAL_PORT, here a file on this machine standing in for the
 * reader's port. A tile asks the reader for its tier; an approval line ("1005…\r\n") credits the
 * tapped tier; a decline ("1004…") shows the decline and re-enables the tiles; a bill ("30" + status
 * byte) of a mapped type that is a tier is stacked from escrow, and once stacked reaches
 * KioskApplication's bill callback and is stored as TOPUP_BILL; other bills are not. The reader's own writes land in the same file, so
 * the test appends a line once the reader has gone quiet, and starts it on "\r\n".
 */
package com.peltelix.app.payment

import com.peltelix.app.KioskApplication
import com.peltelix.app.TestKiosk
import com.peltelix.app.credit.CreditTier
import com.peltelix.app.ui.L
import com.peltelix.app.ui.PayScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CardReaderTest {

    private val port = File.createTempFile("reader", ".port")

    /** The table with the reader on [port]: the admin's test-mode switch off, then the app starts. */
    private fun reader(bills: Boolean = false) {
        PayScreen.table()
        TestKiosk.app.getSharedPreferences("payments", 0).edit().putBoolean("nayax_test_mode", false).commit()
        NayaxManager.SERIAL_PORT = port.path
        NayaxManager.BILL_ACCEPTOR_ENABLED = bills
        (TestKiosk.app as KioskApplication).onCreate()
        quiet()                                           // the reader's init sequence
    }

    /** Waits until the reader has written to the port and then written nothing for 1.5 s. */
    private fun quiet() {
        PayScreen.waitReal(10_000) { port.length() > 0 }
        var n = -1L
        while (n != port.length()) { n = port.length(); PayScreen.waitReal(1_500) }
    }

    private fun line(text: String) {
        quiet()
        port.appendText("\r\n$text\r\n")
    }

    /** ESCROW frames with "stack" (0x35 0x01, checksum 0x36) the reader wrote. */
    private fun stacks() = port.readBytes().toList().windowed(3).count { it == listOf<Byte>(0x35, 0x01, 0x36) }

    @After fun unplug() {
        NayaxManager.stop()
        NayaxManager.SIMULATION_MODE = true
        NayaxManager.BILL_ACCEPTOR_ENABLED = false
        port.delete()
    }

    @Test fun approvalCreditsTheTappedTier() {
        reader()
        val screen = PayScreen.open()
        PayScreen.tapTile(screen, 1_200)
        assertTrue(L.t("tapPay", CreditTier(1_200, 1_800).label) in PayScreen.texts(screen))
        line("1005")
        assertTrue(PayScreen.waitReal(5_000) { screen.isFinishing })
        assertEquals(listOf("TOPUP_CARD 1200 1800"), PayScreen.topUps())
        assertEquals(1800L, PayScreen.balance())
    }

    @Test fun declineReEnablesTheTiles() {
        reader()
        val screen = PayScreen.open()
        PayScreen.tapTile(screen, 900)
        line("1004")
        assertTrue(PayScreen.waitReal(3_000) { L.t("✗ Payment declined. Please try again.") in PayScreen.texts(screen) })
        PayScreen.tapTile(screen, 500)
        assertTrue(L.t("tapPay", CreditTier(500, 600).label) in PayScreen.texts(screen))
        line("1005")
        assertTrue(PayScreen.waitReal(5_000) { screen.isFinishing })
        assertEquals(listOf("TOPUP_CARD 500 600"), PayScreen.topUps())
    }

    @Test fun acceptedBillOfATierIsStoredAsTopUpBill() {
        reader(bills = true)
        val screen = PayScreen.open()                    // arms the acceptor
        line("3000")                                     // not accepted
        line("3091")                                     // 20.00 in escrow: no tier at that price, so not stacked
        line("30A0")                                     // 5.00 returned
        line("3090")                                     // 5.00 in escrow: the reader stacks it
        quiet()
        assertEquals(1, stacks())
        assertTrue(PayScreen.topUps().isEmpty())
        line("3080")                                     // 5.00 stacked
        assertTrue(PayScreen.waitReal(5_000) { screen.isFinishing })
        assertEquals(listOf("TOPUP_BILL 500 600"), PayScreen.topUps())
    }
}
