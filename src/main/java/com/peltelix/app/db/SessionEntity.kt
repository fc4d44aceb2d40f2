/*
 * Immutable session record: start and end milliseconds, duration in seconds, gamePackage and
 * amount in cents.
 */
package com.peltelix.app.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sessions")
data class SessionEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val startMs: Long,
    val endMs: Long,
    val durationSeconds: Long,
    val gamePackage: String,
    val amountCents: Int
)
