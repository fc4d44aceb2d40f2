/*
 * Clears Cloud.lastError whenever an AuthResult arrives and ignores the result itself.
 */
package com.peltelix.app.cloud

import com.google.firebase.auth.AuthResult

internal object SignInResultHandler : (AuthResult) -> Unit {
    override fun invoke(result: AuthResult) {
        Cloud.lastError = null
    }
}
