/*
 * A Room table row holding the remaining play seconds, the total cents paid and the last top-up
 * time.
 */
package com.peltelix.app.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "credit")
data class CreditEntity(@PrimaryKey val id: Int = 1, val balanceSeconds: Long = 0, val totalPaidCents: Int = 0, val lastTopUpMs: Long = 0)
