/*
 * Makes the same credit call as payTierCard, also recorded under the card top-up tag.
 */
package com.peltelix.app.ui

import com.peltelix.app.credit.CreditRepository
import com.peltelix.app.credit.CreditTier

internal suspend fun payTierCardAlt(repo: CreditRepository, tier: CreditTier) {
    repo.addCredit(tier, "TOPUP_CARD")
}
