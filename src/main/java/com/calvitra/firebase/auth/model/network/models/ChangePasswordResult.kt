/*
 * Models the outcome of a password change as success or one of three errors, where only ApiError
 * carries a ChangePasswordError.
 */
package com.calvitra.firebase.auth.model.network.models

sealed class ChangePasswordResult {
    object Success : ChangePasswordResult()
    sealed class Error : ChangePasswordResult() {
        object Unknown : Error()
        object NetworkConnection : Error()
        data class ApiError(val error: ChangePasswordError) : Error()
    }
}
