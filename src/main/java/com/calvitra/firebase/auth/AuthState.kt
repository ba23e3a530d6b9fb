/*
 * Models signed-in versus signed-out state; Authenticated carries the user, current ID token and
 * its expiry string.
 */
package com.calvitra.firebase.auth

import com.calvitra.firebase.auth.model.FirebaseUser

sealed class AuthState {
    val isAuthenticated: Boolean get() = this is Authenticated

    data class Authenticated(
        val firebaseUser: FirebaseUser,
        val idToken: String,
        val expiresAt: String
    ) : AuthState()

    object Unauthenticated : AuthState()
}
