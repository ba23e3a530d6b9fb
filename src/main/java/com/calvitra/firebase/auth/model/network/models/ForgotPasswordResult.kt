/*
 * Models the outcome of a password reset request as success or a network, unknown or API error.
 */
package com.calvitra.firebase.auth.model.network.models

sealed class ForgotPasswordResult {
    object Success : ForgotPasswordResult()
    sealed class Error : ForgotPasswordResult() {
        object NetworkConnection : Error()
        object Unknown : Error()
        data class ApiError(val error: ForgotPasswordError) : Error()
    }
}
