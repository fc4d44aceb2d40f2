/*
 * Deletes all locally stored menu items, and any exception is silently swallowed.
 */
package com.peltelix.app.cloud

import com.peltelix.app.db.KioskDatabase

internal suspend fun onUnlinked() {
    runCatching { KioskDatabase.get(Cloud.app).dao().deleteAllMenuItems() }
}
