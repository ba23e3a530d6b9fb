/*
 * Models the service's JSON error body, so that a message code such as EMAIL_EXISTS can be read
 * from error.message.
 */
package com.calvitra.firebase.auth.model.network

import kotlinx.serialization.Serializable

/**
 * The service's error body: {"error":{"code":400,"message":"EMAIL_EXISTS","errors":[...]}}.
 */
@Serializable
internal data class ApiErrorResponse(
    val error: Error
) {
    @Serializable
    data class Error(
        val code: Int,
        val message: String,
        val errors: List<FirebaseApiErrorDetails>,
    )
}
