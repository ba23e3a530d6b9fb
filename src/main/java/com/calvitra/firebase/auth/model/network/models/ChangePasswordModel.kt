package com.calvitra.firebase.auth.model.network.models

import com.calvitra.firebase.auth.model.network.UrlProvider
import kotlinx.serialization.Serializable

object ChangePasswordModel : UrlProvider {
    /**
     * The API key is appended directly after "key=".
     */
    override val apiUrl = "https://identitytoolkit.googleapis.com/v1/accounts:update?key="

    /**
     * returnSecureToken true requests a new idToken and refreshToken.
     */
    @Serializable
    data class Request(
        val idToken: String,
        val password: String,
        val returnSecureToken: Boolean
    )

    /**
     * expiresIn is seconds as a string, e.g. "3600"; parse it before arithmetic.
     */
    @Serializable
    data class Response(
        val localId: String, //(string)	Global unique user ID for the User account that was updated.
        val email: String, //(string)	Email of the User that was updated.
        val passwordHash: String,//	(string)Hash of the User's updated password.
        val providerUserInfo: List<Map<String, String>>, // 	(list)A list of the OAuth identity providers linked to this User account.
        val idToken: String, //Firebase ID token for the updated User account.
        val refreshToken: String, //A Firebase refresh token for the User account
        val expiresIn: String //(string)The number of seconds the ID token and refresh tokens are valid for.
    )
}
