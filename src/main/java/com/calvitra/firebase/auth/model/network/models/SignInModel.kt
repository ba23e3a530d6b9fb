/*
 * Holds the request and response bodies for a password sign-in call and its endpoint URL, which
 * ends in an open key= query parameter.
 */
package com.calvitra.firebase.auth.model.network.models

import com.calvitra.firebase.auth.model.network.UrlProvider
import kotlinx.serialization.Serializable

object SignInModel : UrlProvider {
    /**
     * returnSecureToken has a default, so kotlinx.serialization leaves it out of the JSON unless
     * encodeDefaults is enabled.
     */
    @Serializable
    data class Request(
        val email: String,
        val password: String,
        val returnSecureToken: Boolean = true
    )

    /**
     * refreshToken and expiresIn decode as null when absent, while any other missing field makes
     * decoding fail.
     */
    @Serializable
    data class Response(
        val localId: String,
        val email: String,
        val displayName: String,
        val idToken: String,
        val registered: Boolean,
        val refreshToken: String? = null,
        val expiresIn: String? = null,
    )

    override val apiUrl: String = "https://identitytoolkit.googleapis.com/v1/accounts:signInWithPassword?key="

}
