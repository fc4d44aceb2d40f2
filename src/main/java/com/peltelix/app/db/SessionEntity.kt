/*
 * Immutable session record: start and end milliseconds, duration in seconds, gamePackage and
 * amount in cents.
 */
package com.peltelix.app.db

data class SessionEntity(
    val id: Int = 0,
    val startMs: Long,
    val endMs: Long,
    val durationSeconds: Long,
    val gamePackage: String,
    val amountCents: Int
)
