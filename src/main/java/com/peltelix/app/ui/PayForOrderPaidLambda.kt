/*
 * Callback taking an Int code that ignores the code and passes every captured payment-screen value
 * on to MenuActivity.payForOrderOnPaid.
 */
package com.peltelix.app.ui

import android.app.Dialog
import android.widget.TextView
import com.peltelix.app.orders.OrderLineItem
import kotlin.jvm.internal.Ref

/** Payment approved: hands over to the paid-order handling. */
internal class PayForOrderPaidLambda(
    private val isCancelled: () -> Boolean,
    private val handled: Ref.BooleanRef,
    private val activity: MenuActivity,
    private val lineItems: List<OrderLineItem>,
    private val totalCents: Int,
    private val statusText: TextView,
    private val paidBy: Ref.ObjectRef<String?>,
    private val dp: Float,
    private val dialog: Dialog,
) : (Int) -> Unit {
    /**
     * The Ref objects handled and paidBy are shared, so changes the handler makes to them are seen
     * by every other holder of the same Ref.
     */
    override fun invoke(code: Int) { activity.payForOrderOnPaid(isCancelled, handled, lineItems, totalCents, statusText, paidBy, dp, dialog) }
}
