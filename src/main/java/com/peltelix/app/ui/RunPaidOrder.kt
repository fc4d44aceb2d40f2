/*
 * Finishes an approved order on the activity by computing the bonus seconds, crediting them,
 * recording and sending the order, then reporting the result in statusText and resetting the cart
 * state. The bonus is credited and awaited before the order is sent. isCancelled is checked after
 * sending and before each dialog dismissal. fromTimeUp decides whether a notice is left and the
 * panel closes, and otherwise a successful order ends with the achievement banner.
 */
package com.peltelix.app.ui

import android.app.Dialog
import android.content.Context
import android.util.Log
import android.widget.TextView
import com.peltelix.app.cloud.Cloud
import com.peltelix.app.orders.OrderLineItem
import com.peltelix.app.orders.OrderPayment
import com.peltelix.app.orders.OrderSender
import com.peltelix.app.util.Money
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** After a successful payment: works out and adds the bonus time, clears the carts,
 *  sends the order and shows the result. */
internal suspend fun MenuActivity.runPaidOrder(
    isCancelled: () -> Boolean,
    lineItems: List<OrderLineItem>,
    totalCents: Int,
    statusText: TextView,
    paidBy: Ref.ObjectRef<String?>,
    dp: Float,
    dialog: Dialog,
) {
                    // Buying exactly one of the current offer earns the offer's minutes.
                    val payingOfferSec = if (offerMinutes > 0 && lineItems.size == 1 &&
                        lineItems[0].quantity == 1 && lineItems[0].name == offerName
                    ) offerMinutes * 60L else 0L
                    // The larger value wins, not the sum; for example, a 600 s food bonus against
                    // a 15-minute offer (900 s) gives 900 s.
                    val bonusSec = maxOf(
                        FoodBonus.totalBonusSeconds(totalCents, cartSuperUnits()),
                        payingOfferSec)
                    Log.i("OrderBonus", "paid total=$totalCents superUnits=${cartSuperUnits()} bonusSec=$bonusSec offerSec=$payingOfferSec")
                    // Add the bonus time on the IO dispatcher and wait for it.
                    if (bonusSec > 0) {
                        val appCtx = applicationContext
                        // join() suspends until the credit call finishes. addBonusTime catches its
                        // own exceptions, so a failed credit does not stop the order from being
                        // sent.
                        GlobalScope.launch(Dispatchers.IO) { addBonusTime(appCtx, bonusSec) }.join()
                    }
                    if (clearHomeCart) HomeCart.clear()
                    // Only orders other than the offer round are recorded, with names cut
                    // before any " (" suffix.
                    if (payingOfferSec == 0L)
                        // A line named "Fries (large)" is recorded as "Fries".
                        OfferManager.recordOrder(applicationContext, lineItems.map { it.copy(name = it.name.substringBefore(" (")) })
                    // The placed-order count in "food_perks" rises before sending, even if the
                    // send later fails; runCatching stops a preferences error from interrupting
                    // the order.
                    runCatching { val prefs = getSharedPreferences("food_perks", Context.MODE_PRIVATE); prefs.edit().putInt("orders_placed", prefs.getInt("orders_placed", 0) + 1).apply() }
                    // Minutes come from integer division, so 150 s gives 2; the minutes sent with
                    // the order and shown on the card are truncated the same way.
                    val bonusNote = if (bonusSec > 0) L.t("added", bonusSec / 60) else ""
                    statusText.setTextColor(cMuted)
                    statusText.text = L.t("Sending order to the kitchen…")

                    // For the offer round, send the offer item's document id with the offer minutes.
                    val offerCode = if (payingOfferSec > 0)
                        // null when no item has exactly the offer name; in that case no offer pair
                        // is sent.
                        allItems.firstOrNull { it.name == offerName }?.docId else null
                    // A paid order carries its payment.
                    val payment = paidBy.element?.let { txn ->
                        OrderPayment(txn, totalCents,
                            "table-${Cloud.tableName().take(40)}-${System.currentTimeMillis()}")
                    }
                    // The result is read as null for success and "queued" for a delayed but
                    // accepted order; any other value is logged as a failure.
                    val err = OrderSender.sendOrder(applicationContext, lineItems, totalCents, (bonusSec / 60).toInt(),
                        offerCode?.let { it to offerMinutes }, payment)
                    // "queued": the order reaches the kitchen once the table is back online.
                    val offline = err == "queued"
                    val ok = err == null || offline
                    // A cancellation during sending returns here, so the cart is not reset and no
                    // card or banner is shown.
                    if (isCancelled()) return

                    if (ok) {
                        statusText.setTextColor(cPrimary)
                        statusText.text = if (offline)
                            L.t("✓ Order sent! It will reach the kitchen as soon as the table is back online.") + bonusNote
                        else
                            L.t("✓ Order sent! Thank you.") + bonusNote
                    } else {
                        Log.e("MenuActivity", "order failed after payment: $err")
                        statusText.setTextColor(cSold)
                        // The message depends on whether a payment transaction was recorded, so
                        // the customer knows money was taken.
                        statusText.text = L.t(if (paidBy.element != null)
                            "⚠ Payment taken, but the order didn't reach the kitchen. Please tell our staff."
                        else
                            "⚠ The order didn't reach the kitchen. Please tell our staff."
                        ) + bonusNote
                    }

                    // Reset the cart, the age check and the quantity badges.
                    cart.clear()
                    AgeCheck.reset()
                    qtyLabels.values.forEach { it.text = "0" }
                    // Runs after the cart and badges are cleared, so the bar shows the empty cart.
                    updateCartBar(dp)

                    // On success the dialog closes at once and the sent card stays for 4000 ms; on
                    // failure the error stays readable for 2200 ms before the dialog closes.
                    if (ok) {
                        if (!isCancelled()) dialog.dismiss()
                        OrderSentCard.show(this, (bonusSec / 60).toInt(), offline)
                        delay(4000)
                    } else {
                        delay(2200)
                        if (!isCancelled()) dialog.dismiss()
                    }
                    // After a time-up order: leave a notice when no time was earned, then close the panel.
                    if (fromTimeUp) {
                        // Set only when nothing was earned. It tells the customer the spend step
                        // and the minutes that step would have earned.
                        if (bonusSec <= 0L) FoodBonus.lastNotice =
                            L.t("noTime", Money.short(FoodBonus.SPEND_STEP_CENTS), FoodBonus.BONUS_SECONDS_PER_STEP / 60)
                        delay(600); closePanel()
                    }
                    // Celebrate a successful order.
                    if (ok && !fromTimeUp) showAchievement(dp)
}
