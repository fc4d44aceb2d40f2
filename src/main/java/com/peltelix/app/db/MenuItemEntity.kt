/*
 * Immutable menu item record with price in integer cents; defaults make it available, sortOrder 0,
 * and leave image, modifiers and docId empty.
 */
package com.peltelix.app.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "menu_items")
data class MenuItemEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val category: String,
    val name: String,
    val description: String,
    val priceCents: Int,
    val isAvailable: Boolean = true,
    val sortOrder: Int = 0,
    val imageUrl: String = "",
    val isSupercharged: Boolean = false,
    val modifiers: String = "",
    val docId: String = ""
)
