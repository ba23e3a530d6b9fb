package com.calvitra.firebase.auth.model.network

/**
 * The outcome of one API call: the decoded body T, or an error whose HTTP form carries the decoded
 * error body E.
 */
internal sealed interface ApiResponse<out T, out E> {
    data class Success<T>(val body: T) : ApiResponse<T, Nothing>

    sealed interface Error<out E> : ApiResponse<Nothing, E> {
        data class HttpError<E>(val code: Int, val errorBody: E?) : Error<E>
        object NetworkError : Error<Nothing>
        object SerializationError : Error<Nothing>
    }
}
