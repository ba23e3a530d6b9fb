package com.calvitra.firebase.auth.model.network.models

/**
 * Errors that are known and returned from the create user REST endpoint in Firebase
 * @param apiName the name of the error returned from the REST API
 * @param description the description of the error returned from the REST API
 */
enum class SignUpError(val apiName: String, val description: String) {
    /**
     * Each apiName repeats its constant name but is kept separate, so renaming a constant must not
     * change the string compared against the REST API's error.
     */
    EMAIL_EXISTS(
        apiName = "EMAIL_EXISTS",
        description = "The email address is already in use by another account."
    ),
    OPERATION_NOT_ALLOWED(
        apiName = "OPERATION_NOT_ALLOWED",
        description = "Password sign-in is disabled for this project."
    ),
    TOO_MANY_ATTEMPTS_TRY_LATER(
        apiName = "TOO_MANY_ATTEMPTS_TRY_LATER",
        description = "We have blocked all requests from this device due to unusual activity. Try again later."
    )
}
