/*
 * A shared () -> Unit that does nothing when it is invoked.
 */
package com.peltelix.app.ui

object NoOpAction : () -> Unit { override fun invoke() {} }
