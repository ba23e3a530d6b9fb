package com.calvitra.firebase.auth.model.network.models

import com.calvitra.firebase.auth.model.network.UrlProvider
import kotlinx.serialization.Serializable

/**
 * The Request and Response models that are specific to the Create User REST API endpoint in the
 * Firebase SDK
 */
object SignUpModel : UrlProvider {
    /**
     * The key query parameter is left without a value, so the project's API key has to be appended
     * directly to the end of this string before a request is sent.
     */
    override val apiUrl = "https://identitytoolkit.googleapis.com/v1/accounts:signUp?key="

    /**
     * The request necessary to create a user
     */
    @Serializable
    data class Request(
        val email: String,
        val password: String,
        val returnSecureToken: Boolean = true
    )

    /**
     * The expected response from creating a user
     */
    @Serializable
    data class Response(
        val idToken : String,
        val email: String,
        val refreshToken: String,
        val expiresIn: String,
        val localId: String
    )
}
