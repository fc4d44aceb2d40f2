/*
 * Passes item and category snapshots straight to Cloud.applyMenu and returns its result.
 */
package com.peltelix.app.cloud

import com.google.firebase.firestore.DocumentSnapshot

internal suspend fun applyAll(items: List<DocumentSnapshot>, cats: List<DocumentSnapshot>) = Cloud.applyMenu(items, cats)
