package com.peltelix.app.db

/**
 * Per-package play count and total play time.
 */
data class GameStatRow(
    val gamePackage: String,
    val playCount: Int,
    val totalSeconds: Long,
)
