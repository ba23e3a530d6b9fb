/*
 * Describes the request and response bodies for a password-reset email request, together with the
 * endpoint URL required by UrlProvider.
 */
package com.calvitra.firebase.auth.model.network.models

import com.calvitra.firebase.auth.model.network.UrlProvider
import kotlinx.serialization.Serializable

object SendPasswordResetModel: UrlProvider {
    override val apiUrl = "https://identitytoolkit.googleapis.com/v1/accounts:sendOobCode?key="

    @Serializable
    data class Request(
        val requestType: String = "PASSWORD_RESET",
        val email: String
    )

    @Serializable
    data class Response(val email: String)
}
