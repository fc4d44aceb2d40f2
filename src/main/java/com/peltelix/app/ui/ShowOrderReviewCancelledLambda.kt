/*
 * Reads paymentCancelled's current value on each call rather than a snapshot.
 */
package com.peltelix.app.ui

import kotlin.jvm.internal.Ref

internal class ShowOrderReviewCancelledLambda(private val paymentCancelled: Ref.BooleanRef) : () -> Boolean {
    override fun invoke() = paymentCancelled.element
}
