// Stand-in for firebase-auth, which cannot be had here (not served): accounts are held in memory
// by this process, and the calls answer with Tasks as the real service does.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAuth private constructor() {
    private class Account(val password: String, val user: FirebaseUser)

    private val accounts = mutableMapOf<String, Account>()

    var currentUser: FirebaseUser? = null
        private set

    fun signOut() {
        currentUser = null
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = accounts[email]
            ?: return Tasks.forException(Exception("There is no user record corresponding to this email."))
        // A wrong password fails with a plain Exception here, while Firebase fails with
        // FirebaseAuthInvalidCredentialsException, so a check on the exception type finds no
        // match.
        if (account.password != password) return Tasks.forException(Exception("The password is invalid."))
        return signIn(account.user)
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        // Any password is accepted here, while Firebase rejects one shorter than six characters; a
        // taken email gives a plain Exception rather than FirebaseAuthUserCollisionException.
        if (email in accounts) return Tasks.forException(Exception("The email address is already in use by another account."))
        val user = FirebaseUser(UUID.randomUUID().toString().replace("-", ""), email)
        accounts[email] = Account(password, user)
        return signIn(user)
    }

    private fun signIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        // The returned Task is already complete, unlike Firebase, which completes it only after
        // the server replies.
        return Tasks.forResult(AuthResult(user))
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic fun getInstance() = instance
    }
}
