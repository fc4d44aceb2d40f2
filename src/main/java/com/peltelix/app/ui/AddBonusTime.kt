/*
 * Credits bonus seconds through CreditRepository with the "food_bonus" reason and logs the result;
 * any Exception is caught and only logged, so it does not reach the caller.
 */
package com.peltelix.app.ui

import android.content.Context
import android.util.Log
import com.peltelix.app.credit.CreditRepository

/** Adds the food bonus time. Failures are only logged. */
internal suspend fun addBonusTime(appCtx: Context, bonusSec: Long) {
    try {
        CreditRepository(appCtx).addBonusSeconds(bonusSec, "food_bonus")
        Log.i("OrderBonus", "added $bonusSec s")
    } catch (e: Exception) {
        Log.e("OrderBonus", "could not add bonus time: ${e.message}")
    }
}
