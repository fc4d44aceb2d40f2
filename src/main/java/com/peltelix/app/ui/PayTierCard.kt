/*
 * Credits the chosen tier through the repository, tagging it as a card top-up.
 */
package com.peltelix.app.ui

import com.peltelix.app.credit.CreditRepository
import com.peltelix.app.credit.CreditTier

internal suspend fun payTierCard(repo: CreditRepository, tier: CreditTier) {
    repo.addCredit(tier, "TOPUP_CARD")
}
