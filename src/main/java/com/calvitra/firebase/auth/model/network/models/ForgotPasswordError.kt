/*
 * Pairs the password reset API's error code string with a readable description for each constant.
 */
package com.calvitra.firebase.auth.model.network.models

enum class ForgotPasswordError(val apiName: String, val description: String) {
    EMAIL_NOT_FOUND("EMAIL_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted."),
}
