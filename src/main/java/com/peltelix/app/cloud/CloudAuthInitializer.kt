/*
 * Returns the default-app FirebaseAuth singleton each time it is invoked.
 */
package com.peltelix.app.cloud

import com.google.firebase.auth.FirebaseAuth

internal object CloudAuthInitializer : () -> FirebaseAuth {

    override fun invoke(): FirebaseAuth =
        FirebaseAuth.getInstance()
}
