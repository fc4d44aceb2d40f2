/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which Maven Central
 * does not serve. It keeps one signed-in user in this process: signInAnonymously makes a user with
 * a random uid (or gives back the one already signed in), signOut forgets it, and getIdToken hands
 * out a random token, a new one when asked to refresh. Every call returns a real play-services
 * Task, already done. Anonymous sign-in only; nothing goes over a network and nothing outlives the
 * process. Only the members the app calls.
 */
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom

class FirebaseAuth private constructor() {

    @Volatile var currentUser: FirebaseUser? = null
        private set

    fun signInAnonymously(): Task<AuthResult> {
        val user = synchronized(this) { currentUser ?: FirebaseUser(randomId(28)).also { currentUser = it } }
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() { currentUser = null }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser internal constructor(val uid: String) {

    private var token = randomId(64)

    fun getIdToken(forceRefresh: Boolean): Task<String> {
        if (forceRefresh) token = randomId(64)
        return Tasks.forResult(token)
    }
}

class AuthResult internal constructor(val user: FirebaseUser)

private val random = SecureRandom()
private const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

private fun randomId(length: Int) = String(CharArray(length) { ID_CHARS[random.nextInt(ID_CHARS.length)] })
