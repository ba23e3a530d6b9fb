/*
 * Pairs each error code that a password-change request can return with a human-readable
 * explanation of its cause.
 */
package com.calvitra.firebase.auth.model.network.models

/**
 * In both constants, apiName repeats the constant's own name.
 */
enum class ChangePasswordError(val apiName: String, val description: String) {
    INVALID_ID_TOKEN(
        "INVALID_ID_TOKEN",
        "Rhe user's credential is no longer valid. The user must sign " +
                "in again."
    ),
    WEAK_PASSWORD(
        "WEAK_PASSWORD",
        "The password must be 6 characters long or more."
    ),
}
