package com.calvitra.firebase.auth.model.network.models

import com.calvitra.firebase.auth.model.FirebaseUser

/**
 * The result of signing up via the REST API, allowing for error mapping directly to domain
 */
sealed class SignUpResult {
    data class Success(val user: FirebaseUser) : SignUpResult()

    sealed class Error : SignUpResult() {
        data class ApiError(val error: SignUpError): Error()
        object NetworkError: Error()
        object Unknown: Error()
    }
}
