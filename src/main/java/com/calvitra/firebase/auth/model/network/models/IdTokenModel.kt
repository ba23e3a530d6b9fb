/*
 * Models the exchange of a refresh token for new tokens: Request carries the refresh token and
 * Response holds the returned id token, new refresh token and expiry, both serializable with
 * kotlinx.serialization.
 */
package com.calvitra.firebase.auth.model.network.models

import com.calvitra.firebase.auth.model.network.UrlProvider
import kotlinx.serialization.Serializable

object IdTokenModel : UrlProvider {
    /**
     * The URL ends at the key= parameter, so a key value must be appended before use.
     */
    override val apiUrl: String = "https://securetoken.googleapis.com/v1/token?key="

    /**
     * The snake_case property names serve directly as the serialized field names.
     */
    @Serializable
    data class Request(
        val grant_type: String = "refresh_token",
        val refresh_token: String
    )

    /**
     * expires_in is a String, so callers must parse it before doing any time arithmetic.
     */
    @Serializable
    data class Response(
        val expires_in: String,
        val token_type: String = "Bearer",
        val refresh_token: String,
        val id_token: String,
        val user_id: String,
        val project_id: String
    )
}
