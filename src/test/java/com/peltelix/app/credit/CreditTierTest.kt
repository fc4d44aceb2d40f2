/*
 * Play-time prices: the owner's prices (owner_settings/play_prices, "minutes:cents" pairs)
 * are the tiles TimeUpActivity shows and the tier a tap credits. The rules under every payment
 * path: malformed pairs are skipped, no saved prices gives the defaults, fromCents picks the first
 * tier at a price or none, fromCoinPulses counts 100 cents a pulse, and deductOneSecond stops at 0.
 */
package com.peltelix.app.credit

import com.peltelix.app.TestKiosk
import com.peltelix.app.ui.PayScreen
import com.peltelix.app.util.Money
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CreditTierTest {

    private fun prices(saved: String) =
        TestKiosk.app.getSharedPreferences("owner_settings", 0).edit().putString("play_prices", saved).commit()

    @Test fun ownerPricesAreTheTilesShownAndCredited() {
        PayScreen.table()
        prices("15:700,30:1300")
        val screen = PayScreen.open()
        val texts = PayScreen.texts(screen)
        assertTrue(Money.fmt(700) in texts && Money.fmt(1300) in texts && Money.fmt(500) !in texts)
        PayScreen.tapTile(screen, 1300)
        assertTrue(TestKiosk.until { screen.isFinishing })
        assertEquals(listOf("TOPUP_CARD 1300 1800"), PayScreen.topUps())
    }

    @Test fun pricesParseAndMatch() {
        assertEquals(listOf(CreditTier(500, 600), CreditTier(900, 1_200), CreditTier(1_200, 1_800)), CreditTier.values())
        prices("10:500,x,20:900,5:-1,0:300,7:abc,1:2:3,40:500")
        assertEquals(listOf(CreditTier(500, 600), CreditTier(900, 1_200), CreditTier(500, 2_400)), CreditTier.values())
        assertEquals(600L, CreditTier.fromCents(500)?.seconds)
        assertNull(CreditTier.fromCents(1_200))
        assertEquals(CreditTier(900, 1_200), CreditTier.fromCoinPulses(9))
        assertNull(CreditTier.fromCoinPulses(4))
        prices("x,y")
        assertEquals(emptyList<CreditTier>(), CreditTier.values())
    }

    @Test fun deductOneSecondStopsAtZero() {
        PayScreen.table()
        val repo = CreditRepository(TestKiosk.app)
        runBlocking {
            repo.setBalanceSeconds(2)
            assertEquals(listOf(1L, 0L, 0L), List(3) { repo.deductOneSecond() })
            assertEquals(0L, repo.getBalanceSeconds())
        }
    }
}
