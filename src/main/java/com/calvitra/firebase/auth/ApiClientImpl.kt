/*
 * Calls a remote account and token REST API over Ktor, turning each typed request model into a
 * JSON POST and each reply into an ApiResponse. Every operation builds its URL from the model's
 * getUrl with the stored apiKey, runs inside withContext(ioContext), and decodes a successful
 * reply into the model's Response type. Failures are returned as values rather than thrown: 4xx
 * and 5xx statuses become HttpError with the status code and, when it decodes, an
 * ApiErrorResponse; IOException becomes NetworkError; SerializationException becomes
 * SerializationError. deleteAccount differs: it returns Unit and lets failures propagate. All
 * operations share one HttpClient, so beyond construction no call order is required.
 */
package com.calvitra.firebase.auth

import com.calvitra.firebase.auth.model.network.ApiErrorResponse
import com.calvitra.firebase.auth.model.network.ApiResponse
import com.calvitra.firebase.auth.model.network.models.ChangePasswordModel
import com.calvitra.firebase.auth.model.network.models.DeleteUserDTO
import com.calvitra.firebase.auth.model.network.models.GetUserDataModel
import com.calvitra.firebase.auth.model.network.models.IdTokenModel
import com.calvitra.firebase.auth.model.network.models.SendPasswordResetModel
import com.calvitra.firebase.auth.model.network.models.SignInModel
import com.calvitra.firebase.auth.model.network.models.SignUpModel

import io.ktor.client.HttpClient
import io.ktor.client.call.NoTransformationFoundException
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.ContentConvertException
import io.ktor.serialization.kotlinx.json.json

import java.io.IOException

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException

/**
 * Holds one HttpClient built on the injected engine for the object's lifetime. apiKey is used only
 * to build endpoint URLs, and ioContext is the context every call switches to, so callers may use
 * these suspend functions from any dispatcher.
 */
internal class ApiClientImpl(
    engine: HttpClientEngine,
    private val apiKey: String,
    private val ioContext: CoroutineContext,
) : ApiClient {

    // Non-2xx responses surface as ClientRequestException / ServerResponseException
    private val httpClient = HttpClient(engine) {
        // Because of this flag, reaching a body<...Response>() call in any method implies a 2xx
        // status, so the success branches never check the code themselves.
        expectSuccess = true
        // JSON content negotiation encodes the Map bodies passed to setBody and decodes replies
        // into the model types; without it, body<T>() for these types would throw
        // NoTransformationFoundException.
        install(ContentNegotiation) {
            json()
        }
    }

    /**
     * Posts email and password with returnSecureToken sent as the string "true" and decodes a 2xx
     * reply into SignInModel.Response; its catch blocks form the template that every other
     * ApiResponse-returning method below repeats unchanged.
     */
    override suspend fun signIn(request: SignInModel.Request): ApiResponse<SignInModel.Response, ApiErrorResponse> =
        withContext(ioContext) {
            try {
                // Declaring JSON as the content type tells ContentNegotiation which converter to
                // use for the map given to setBody.
                val httpResponse = httpClient.post(SignInModel.getUrl(apiKey)) {
                    contentType(ContentType.Application.Json)
                    // Every value is a String, so the map infers Map<String, String>, which the
                    // JSON serializer can encode; mixing in a Boolean true would infer Map<String,
                    // Any>, for which kotlinx serialization has no serializer.
                    setBody(
                        mapOf(
                            "email" to request.email,
                            "password" to request.password,
                            "returnSecureToken" to "true"
                        )
                    )
                }
                // If the reply body can't be decoded into SignInModel.Response, the exception is
                // thrown from this call and goes to the catch blocks below.
                ApiResponse.Success(httpResponse.body<SignInModel.Response>())
            } catch (clientRequestException: ClientRequestException) {
                // ClientRequestException covers 4xx statuses; status.value is the bare number, so
                // a 400 reply gives code = 400.
                val code = clientRequestException.response.status.value
                // Reading the error body is best effort: when the JSON converter can't decode it,
                // one of the two caught conversion exceptions is thrown and errorBody becomes
                // null, so the status code is still reported.
                val errorBody = try {
                    clientRequestException.response.body<ApiErrorResponse?>()
                } catch (e: ContentConvertException) {
                    null
                } catch (e: NoTransformationFoundException) {
                    null
                }
                // A 400 with a decodable JSON body yields HttpError(code = 400, errorBody = the
                // parsed object); a 400 whose body fails conversion yields HttpError(code = 400,
                // errorBody = null).
                ApiResponse.Error.HttpError(
                    code = code,
                    errorBody = errorBody
                )
            } catch (serverResponseException: ServerResponseException) {
                // ServerResponseException covers 5xx statuses and is handled the same way, so a
                // 503 with an undecodable body becomes HttpError(code = 503, errorBody = null).
                val code = serverResponseException.response.status.value
                val errorBody = try {
                    serverResponseException.response.body<ApiErrorResponse?>()
                } catch (e: ContentConvertException) {
                    null
                } catch (e: NoTransformationFoundException) {
                    null
                }
                ApiResponse.Error.HttpError(
                    code = code,
                    errorBody = errorBody
                )
            } catch (ioException: IOException) {
                // An IOException comes from the transport, for example a dropped connection, where
                // no HTTP status exists, so the result carries no code.
                ApiResponse.Error.NetworkError
            } catch (serializationException: SerializationException) {
                // The result carries no details; the SerializationException itself is discarded.
                ApiResponse.Error.SerializationError
            }
        }
    /**
     * Same request body and error mapping as signIn, sent to SignUpModel's URL and decoded into
     * SignUpModel.Response.
     */
    override suspend fun signUp(request: SignUpModel.Request): ApiResponse<SignUpModel.Response, ApiErrorResponse> =
        withContext(ioContext) {
            try {
                val httpResponse = httpClient.post(SignUpModel.getUrl(apiKey)) {
                    contentType(ContentType.Application.Json)
                    setBody(
                        mapOf(
                            "email" to request.email,
                            "password" to request.password,
                            "returnSecureToken" to "true"
                        )
                    )
                }
                ApiResponse.Success(httpResponse.body<SignUpModel.Response>())
            } catch (clientRequestException: ClientRequestException) {
                val code = clientRequestException.response.status.value
                val errorBody = try {
                    clientRequestException.response.body<ApiErrorResponse?>()
                } catch (e: ContentConvertException) {
                    null
                } catch (e: NoTransformationFoundException) {
                    null
                }
                ApiResponse.Error.HttpError(
                    code = code,
                    errorBody = errorBody
                )
            } catch (serverResponseException: ServerResponseException) {
                val code = serverResponseException.response.status.value
                val errorBody = try {
                    serverResponseException.response.body<ApiErrorResponse?>()
                } catch (e: ContentConvertException) {
                    null
                } catch (e: NoTransformationFoundException) {
                    null
                }
                ApiResponse.Error.HttpError(
                    code = code,
                    errorBody = errorBody
                )
            } catch (ioException: IOException) {
                ApiResponse.Error.NetworkError
            } catch (serializationException: SerializationException) {
                ApiResponse.Error.SerializationError
            }
        }

    /**
     * Sends the request's grant_type and refresh_token under snake_case keys exactly as the
     * property names read, decodes the reply into IdTokenModel.Response, and maps errors as in
     * signIn.
     */
    override suspend fun getAccessToken(request: IdTokenModel.Request): ApiResponse<IdTokenModel.Response, ApiErrorResponse> =
        withContext(ioContext) {
            try {
                val httpResponse = httpClient.post(IdTokenModel.getUrl(apiKey)) {
                    contentType(ContentType.Application.Json)
                    setBody(
                        mapOf(
                            "grant_type" to request.grant_type,
                            "refresh_token" to request.refresh_token
                        )
                    )
                }
                ApiResponse.Success(httpResponse.body<IdTokenModel.Response>())
            } catch (clientRequestException: ClientRequestException) {
                val code = clientRequestException.response.status.value
                val errorBody = try {
                    clientRequestException.response.body<ApiErrorResponse?>()
                } catch (e: ContentConvertException) {
                    null
                } catch (e: NoTransformationFoundException) {
                    null
                }
                ApiResponse.Error.HttpError(
                    code = code,
                    errorBody = errorBody
                )
            } catch (serverResponseException: ServerResponseException) {
                val code = serverResponseException.response.status.value
                val errorBody = try {
                    serverResponseException.response.body<ApiErrorResponse?>()
                } catch (e: ContentConvertException) {
                    null
                } catch (e: NoTransformationFoundException) {
                    null
                }
                ApiResponse.Error.HttpError(
                    code = code,
                    errorBody = errorBody
                )
            } catch (ioException: IOException) {
                ApiResponse.Error.NetworkError
            } catch (serializationException: SerializationException) {
                ApiResponse.Error.SerializationError
            }
        }

    /**
     * Sends requestType and email unchanged from the request; the reply is decoded into
     * SendPasswordResetModel.Response and errors map as in signIn.
     */
    override suspend fun forgotPassword(request: SendPasswordResetModel.Request): ApiResponse<SendPasswordResetModel.Response, ApiErrorResponse> =
        withContext(ioContext) {
            try {
                val httpResponse = httpClient.post(SendPasswordResetModel.getUrl(apiKey)) {
                    contentType(ContentType.Application.Json)
                    setBody(
                        mapOf(
                            "requestType" to request.requestType,
                            "email" to request.email
                        )
                    )
                }
                ApiResponse.Success(httpResponse.body<SendPasswordResetModel.Response>())
            } catch (clientRequestException: ClientRequestException) {
                val code = clientRequestException.response.status.value
                val errorBody = try {
                    clientRequestException.response.body<ApiErrorResponse?>()
                } catch (e: ContentConvertException) {
                    null
                } catch (e: NoTransformationFoundException) {
                    null
                }
                ApiResponse.Error.HttpError(
                    code = code,
                    errorBody = errorBody
                )
            } catch (serverResponseException: ServerResponseException) {
                val code = serverResponseException.response.status.value
                val errorBody = try {
                    serverResponseException.response.body<ApiErrorResponse?>()
                } catch (e: ContentConvertException) {
                    null
                } catch (e: NoTransformationFoundException) {
                    null
                }
                ApiResponse.Error.HttpError(
                    code = code,
                    errorBody = errorBody
                )
            } catch (ioException: IOException) {
                ApiResponse.Error.NetworkError
            } catch (serializationException: SerializationException) {
                ApiResponse.Error.SerializationError
            }
        }

    /**
     * Unlike signIn and signUp, returnSecureToken comes from the request and goes through
     * toString(), so true is sent as the string "true" and the map stays Map<String, String>.
     */
    override suspend fun changePassword(request: ChangePasswordModel.Request): ApiResponse<ChangePasswordModel.Response, ApiErrorResponse> =
        withContext(ioContext) {
            try {
                val httpResponse = httpClient.post(ChangePasswordModel.getUrl(apiKey)) {
                    contentType(ContentType.Application.Json)
                    setBody(
                        mapOf(
                            "idToken" to request.idToken,
                            "password" to request.password,
                            "returnSecureToken" to request.returnSecureToken.toString()
                        )
                    )
                }
                ApiResponse.Success(httpResponse.body<ChangePasswordModel.Response>())
            } catch (clientRequestException: ClientRequestException) {
                val code = clientRequestException.response.status.value
                val errorBody = try {
                    clientRequestException.response.body<ApiErrorResponse?>()
                } catch (e: ContentConvertException) {
                    null
                } catch (e: NoTransformationFoundException) {
                    null
                }
                ApiResponse.Error.HttpError(
                    code = code,
                    errorBody = errorBody
                )
            } catch (serverResponseException: ServerResponseException) {
                val code = serverResponseException.response.status.value
                val errorBody = try {
                    serverResponseException.response.body<ApiErrorResponse?>()
                } catch (e: ContentConvertException) {
                    null
                } catch (e: NoTransformationFoundException) {
                    null
                }
                ApiResponse.Error.HttpError(
                    code = code,
                    errorBody = errorBody
                )
            } catch (ioException: IOException) {
                ApiResponse.Error.NetworkError
            } catch (serializationException: SerializationException) {
                ApiResponse.Error.SerializationError
            }
        }

    /**
     * Returns Unit and has no try/catch: with expectSuccess on, a 4xx or 5xx reply throws
     * ClientRequestException or ServerResponseException to the caller, IOException and other
     * failures propagate the same way, and a successful reply body is never read.
     */
    override suspend fun deleteAccount(request: DeleteUserDTO.Request) {
        withContext(ioContext) {
            httpClient.post(urlString = DeleteUserDTO.getUrl(apiKey)) {
                contentType(ContentType.Application.Json)
                setBody(
                    mapOf(
                        "idToken" to request.idToken
                    )
                )
            }
        }
    }
    /**
     * Posts only idToken, decodes the reply into GetUserDataModel.Response, and maps errors as in
     * signIn.
     */
    override suspend fun getUserData(request: GetUserDataModel.Request): ApiResponse<GetUserDataModel.Response, ApiErrorResponse> =
        withContext(ioContext) {
            try {
                val httpResponse = httpClient.post(GetUserDataModel.getUrl(apiKey)) {
                    contentType(ContentType.Application.Json)
                    setBody(
                        mapOf(
                            "idToken" to request.idToken
                        )
                    )
                }
                ApiResponse.Success(httpResponse.body<GetUserDataModel.Response>())
            } catch (clientRequestException: ClientRequestException) {
                val code = clientRequestException.response.status.value
                val errorBody = try {
                    clientRequestException.response.body<ApiErrorResponse?>()
                } catch (e: ContentConvertException) {
                    null
                } catch (e: NoTransformationFoundException) {
                    null
                }
                ApiResponse.Error.HttpError(
                    code = code,
                    errorBody = errorBody
                )
            } catch (serverResponseException: ServerResponseException) {
                val code = serverResponseException.response.status.value
                val errorBody = try {
                    serverResponseException.response.body<ApiErrorResponse?>()
                } catch (e: ContentConvertException) {
                    null
                } catch (e: NoTransformationFoundException) {
                    null
                }
                ApiResponse.Error.HttpError(
                    code = code,
                    errorBody = errorBody
                )
            } catch (ioException: IOException) {
                ApiResponse.Error.NetworkError
            } catch (serializationException: SerializationException) {
                ApiResponse.Error.SerializationError
            }
        }
}
