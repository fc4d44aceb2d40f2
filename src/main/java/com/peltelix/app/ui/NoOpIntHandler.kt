/*
 * A (Int) -> Unit that ignores its argument, for callers that need some handler.
 */
package com.peltelix.app.ui

object NoOpIntHandler : (Int) -> Unit { override fun invoke(s: Int) {} }
