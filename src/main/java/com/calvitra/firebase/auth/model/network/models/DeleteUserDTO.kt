/*
 * Supplies the account deletion endpoint and its serializable request body, which carries only the
 * idToken.
 */
package com.calvitra.firebase.auth.model.network.models

import com.calvitra.firebase.auth.model.network.UrlProvider
import kotlinx.serialization.Serializable

internal object DeleteUserDTO : UrlProvider {

    /**
     * The URL ends with an empty key parameter, so a key value must follow it.
     */
    override val apiUrl = "https://identitytoolkit.googleapis.com/v1/accounts:delete?key="

    @Serializable
    data class Request(
        val idToken: String,
    )
}
