/*
 * Maps error strings from the token API to constants with descriptions, and sorts each constant
 * into errors that need a sign-out or not.
 */
package com.calvitra.firebase.auth.model.network.models

enum class IdTokenError(val apiName: String, val description: String) {
    TOKEN_EXPIRED("TOKEN_EXPIRED", "The user's credential is no longer valid. The user must sign in again."),
    USER_DISABLED("USER_DISABLED", "The user account has been disabled by an administrator."),
    USER_NOT_FOUND("USER_NOT_FOUND", "The user corresponding to the refresh token was not found. It is likely the user was deleted."),

    /**
     * Here apiName holds the full message sentence rather than a short code, so a match must
     * compare against that exact text.
     */
    API_KEY_INVALID("API key not valid. Please pass a valid API key.", "API key not valid. Please pass a valid API key."),
    INVALID_REFRESH_TOKEN("INVALID_REFRESH_TOKEN", "An invalid refresh token is provided."),
    INVALID_GRANT_TYPE("INVALID_GRANT_TYPE", "the grant type specified is invalid."),
    MISSING_REFRESH_TOKEN("MISSING_REFRESH_TOKEN", "no refresh token provided.");

    /**
     * The when has no else branch, so each new constant must be placed in one group before the
     * code compiles.
     */
    fun isSignOutError(): Boolean {
        return when (this) {
            TOKEN_EXPIRED,
            USER_DISABLED,
            INVALID_REFRESH_TOKEN,
            USER_NOT_FOUND -> true

            API_KEY_INVALID,
            INVALID_GRANT_TYPE,
            MISSING_REFRESH_TOKEN -> false
        }
    }
}
