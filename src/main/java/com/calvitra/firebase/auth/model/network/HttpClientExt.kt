/*
 * Turns a Ktor request into an ApiResponse value instead of thrown exceptions. The caller's block
 * configures the request, and a successful response body is decoded as T. 4xx and 5xx exceptions
 * become HttpError with the status code and an error body decoded as E where possible. IO failures
 * become NetworkError and serialization failures become SerializationError.
 */
package com.calvitra.firebase.auth.model.network

import io.ktor.client.HttpClient
import io.ktor.client.call.NoTransformationFoundException
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.prepareRequest
import io.ktor.serialization.ContentConvertException
import java.io.IOException
import kotlinx.serialization.SerializationException

internal suspend inline fun <reified T : Any, reified E: Any> HttpClient.safeRequest(
    block: HttpRequestBuilder.() -> Unit,
): ApiResponse<T, E> {
    return try {
        val statement = prepareRequest {
            block()
        }
        // Any exception thrown while the prepared statement runs is caught by the branches below.
        val response = statement.execute()
        ApiResponse.Success(
            body = response.body()
        )
    } catch (e: ClientRequestException) {
        // 4xx errors
        ApiResponse.Error.HttpError(
            code = e.response.status.value,
            errorBody = e.errorBody()
        )
    } catch (e: ServerResponseException) {
        // 5xx errors
        ApiResponse.Error.HttpError(
            code = e.response.status.value,
            errorBody = e.errorBody()
        )
    } catch (e: IOException) {
        //IO errors (network failures)
        ApiResponse.Error.NetworkError
    } catch (e: SerializationException) {
        ApiResponse.Error.SerializationError
    }
}

/**
 * Yields null instead of throwing when the body can't be converted to E, so a missing or odd error
 * body still keeps the status code.
 */
internal suspend inline fun <reified E: Any> ResponseException.errorBody(): E? {
    return try {
        response.body<E?>()
    } catch (e: ContentConvertException) {
        null
    } catch (e: NoTransformationFoundException) {
        null
    }
}
