package com.calvitra.firebase.auth.model.network.models

import com.calvitra.firebase.auth.model.FirebaseUser

/**
 * The result of signing in via the REST API, allowing for error mapping directly to domain
 */
sealed class SignInResult {
    /**
     * The Success orientated result of signing in via the REST API
     */
    data class Success(val user: FirebaseUser) : SignInResult()

    /**
     * The Error orientated result of signing in via the REST API
     */
    sealed class Error : SignInResult() {
        /**
         * An error that exists within firebase and the error was returned to be parsed
         */
        data class ApiError(val error: SignInError): Error()
        /**
         * An error caused by trying to use the network (likely when not connected)
         */
        object NetworkError: Error()
        /**
         * All other unknown errors
         */
        object Unknown: Error()
    }
}
