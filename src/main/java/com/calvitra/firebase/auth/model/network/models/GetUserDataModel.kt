/*
 * Kotlinx-serializable request and response bodies for the Identity Toolkit accounts:lookup
 * endpoint, which looks up account records for a given ID token.
 */
package com.calvitra.firebase.auth.model.network.models

import com.calvitra.firebase.auth.model.network.UrlProvider
import kotlinx.serialization.Serializable

object GetUserDataModel: UrlProvider {

    /**
     * Ends with an empty key parameter, so an API key must be appended before this URL is used.
     */
    override val apiUrl: String = "https://identitytoolkit.googleapis.com/v1/accounts:lookup?key="

    @Serializable
    data class Request(
        val idToken: String
    )

    @Serializable
    data class Response(
        val kind: String,
        val users: List<User>
    ) {
        /**
         * Only displayName and photoUrl have defaults, so if any other field is missing from the
         * JSON, decoding fails.
         */
        @Serializable
        data class User(
            val localId: String,
            val email: String,
            val emailVerified: Boolean,
            val displayName: String? = null,
            val providerUserInfo: List<Map<String, String>>,
            val photoUrl: String? = null,
            val passwordHash: String,
            val passwordUpdatedAt: Double,
            val validSince: String,
            val lastLoginAt: String,
            val createdAt: String,
        )
    }

}
