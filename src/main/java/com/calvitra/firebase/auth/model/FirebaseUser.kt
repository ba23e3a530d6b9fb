/*
 * Serializable user record: uid and email are required, while photo URL and display name may be
 * null.
 */
package com.calvitra.firebase.auth.model

import kotlinx.serialization.Serializable

@Serializable
data class FirebaseUser(
    val uid: String,
    val email: String,
    val photoUrl: String?,
    val displayName: String?
)
