/*
 * Serializable record holding the domain, message and reason of one API error detail.
 */
package com.calvitra.firebase.auth.model.network

import kotlinx.serialization.Serializable

@Serializable
internal data class FirebaseApiErrorDetails(
  val domain: String,
  val message: String,
  val reason: String,
)
