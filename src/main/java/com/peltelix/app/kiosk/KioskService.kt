package com.peltelix.app.kiosk

import android.content.Context

/** No-op stub. */
object KioskService {
    // Intentionally empty.
    fun start(context: Context) = Unit
}
