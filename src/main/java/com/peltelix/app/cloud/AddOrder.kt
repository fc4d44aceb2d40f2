/*
 * Adds an order to the document's "orders" subcollection with a server-side createdAt timestamp,
 * awaiting the write.
 */
package com.peltelix.app.cloud

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import kotlinx.coroutines.tasks.await

internal suspend fun addOrder(doc: DocumentReference, order: Map<String, Any?>) =
    doc.collection("orders").add(order + ("createdAt" to FieldValue.serverTimestamp())).await()
