/*
 * Builds a request URL by appending the API key directly to apiUrl.
 */
package com.calvitra.firebase.auth.model.network

internal interface UrlProvider {
    val apiUrl: String

    fun getUrl(apiKey: String) = "$apiUrl$apiKey"
}
