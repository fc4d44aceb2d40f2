/*
 * Immutable transaction record: a string type, amount in cents, seconds added and gamePackage,
 * which defaults to empty.
 */
package com.peltelix.app.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "transactions")
data class TransactionEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val timestampMs: Long,
    val type: String,
    val amountCents: Int,
    val secondsAdded: Long,
    val gamePackage: String = ""
)
