/*
 * Lists the known sign-in failure codes, each paired with a human-readable explanation.
 */
package com.calvitra.firebase.auth.model.network.models

/**
 * In every entry apiName is identical to the constant's own name, and description holds the
 * explanatory message text.
 */
enum class SignInError(val apiName: String, val description: String) {
    EMAIL_NOT_FOUND(
        apiName = "EMAIL_NOT_FOUND",
        description = "There is no user record corresponding to this identifier. The user may have been deleted."
    ),
    INVALID_PASSWORD(
        apiName = "INVALID_PASSWORD",
        description = "The password is invalid or the user does not have a password."
    ),
    USER_DISABLED(
        apiName = "USER_DISABLED",
        description = "The user account has been disabled by an administrator."
    )
}
