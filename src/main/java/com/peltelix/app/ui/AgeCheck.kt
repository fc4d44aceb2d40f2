/*
 * Shows 18-plus confirmation dialogs before content opens. gateGame asks on every call for games
 * that GameCategories marks adult. gate asks about documents that Cloud flags only until someone
 * answers yes, which sets confirmed until reset. When no check is needed the callback runs at
 * once, and choosing No or cancelling never calls it.
 */
package com.peltelix.app.ui

import android.app.Activity
import android.app.AlertDialog

import com.peltelix.app.cloud.Cloud
import com.peltelix.app.games.GameCategories

object AgeCheck {

    /**
     * Volatile, so the value set on a yes click is visible to every thread that reads it.
     */
    @Volatile var confirmed = false
        private set

    fun reset() { confirmed = false }

    fun needs(docId: String): Boolean = Cloud.isAgeCheck(docId)

    fun gateGame(a: Activity, gameId: String, open: () -> Unit) {
        if (!GameCategories.is18(gameId)) {
            open()
            return
        }
        // On a finishing or destroyed activity no dialog is shown, so open is never called.
        if (a.isFinishing || a.isDestroyed) return
        AlertDialog.Builder(a)
            .setTitle(L.t("Are you 18 or over?"))
            .setMessage(L.t("This game is for adults."))
            .setCancelable(true)
            .setPositiveButton(L.t("Yes, I'm 18+")) { _, _ -> open() }
            .setNegativeButton(L.t("No"), null)
            .show()
    }

    fun gate(a: Activity, docId: String, add: () -> Unit) {
        if (!confirmed && needs(docId)) {
            if (a.isFinishing || a.isDestroyed) return
            AlertDialog.Builder(a)
                .setTitle(L.t("Are you 18 or over?"))
                .setMessage(L.t("Staff may ask to see your ID."))
                .setCancelable(true)
                .setPositiveButton(L.t("Yes, I'm 18+")) { _, _ ->
                    confirmed = true
                    add()
                }
                .setNegativeButton(L.t("No"), null)
                .show()
        } else {
            add()
        }
    }
}
