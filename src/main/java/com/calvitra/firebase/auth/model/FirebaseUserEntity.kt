/*
 * Serializable record of a user's tokens, email, expiry and id, with optional display name and
 * photo URL.
 */
package com.calvitra.firebase.auth.model

import kotlinx.serialization.Serializable

/**
 * Both nullable fields default to null, so decoding succeeds when they are missing.
 */
@Serializable
data class FirebaseUserEntity(
    val idToken: String,
    val email: String,
    val refreshToken: String,
    val expiresAt: String,
    val localId: String,
    val displayName: String? = null,
    val photoUrl: String? = null
)
