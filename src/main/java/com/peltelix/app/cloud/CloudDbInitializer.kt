/*
 * Returns the default-app FirebaseFirestore singleton on every invocation, fitting a () ->
 * FirebaseFirestore slot.
 */
package com.peltelix.app.cloud

import com.google.firebase.firestore.FirebaseFirestore

internal object CloudDbInitializer : () -> FirebaseFirestore {

    override fun invoke(): FirebaseFirestore =
        FirebaseFirestore.getInstance()
}
