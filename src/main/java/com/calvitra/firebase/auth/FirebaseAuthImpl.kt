package com.calvitra.firebase.auth

import com.calvitra.firebase.auth.model.FirebaseUser
import com.calvitra.firebase.auth.model.FirebaseUserEntity

import kotlinx.datetime.Instant

// A missing cached user means signed out; the stored expiry is re-emitted in ISO-8601 form.
private fun FirebaseUserEntity?.toAuthState(): AuthState {
    if (this == null) return AuthState.Unauthenticated
    // Instant.parse throws on an expiresAt that is not ISO-8601, so a corrupt cache fails here.
    return AuthState.Authenticated(
        toFirebaseUser(),
        idToken,
        Instant.parse(expiresAt).toString()
    )
}

/**
 * Arguments are positional and must follow FirebaseUser's constructor order: id, email, photo,
 * display name.
 */
private fun FirebaseUserEntity.toFirebaseUser(): FirebaseUser =
    FirebaseUser(localId, email, photoUrl, displayName)
