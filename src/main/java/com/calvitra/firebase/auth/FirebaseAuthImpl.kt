/*
 * Implements authentication on top of ApiClient and keeps the session in Cache as a single
 * FirebaseUserEntity that every operation reads. Successful sign-up and sign-in go through
 * onUserAuthenticated, which turns the server's relative expiry into an absolute ISO-8601 instant
 * and saves the user. authState and isAuthenticated are derived from the cached user, so observers
 * see every save or clear. getJWT hands out the cached ID token until that instant and otherwise
 * calls refreshJWT. Server error messages are matched against enum apiName values, and unmatched
 * ones are reported as Unknown.
 */
package com.calvitra.firebase.auth

import com.calvitra.firebase.auth.model.FirebaseUser
import com.calvitra.firebase.auth.model.FirebaseUserEntity
import com.calvitra.firebase.auth.model.network.ApiResponse
import com.calvitra.firebase.auth.model.network.models.ChangePasswordError
import com.calvitra.firebase.auth.model.network.models.ChangePasswordModel
import com.calvitra.firebase.auth.model.network.models.ChangePasswordResult
import com.calvitra.firebase.auth.model.network.models.DeleteUserDTO
import com.calvitra.firebase.auth.model.network.models.ForgotPasswordError
import com.calvitra.firebase.auth.model.network.models.ForgotPasswordResult
import com.calvitra.firebase.auth.model.network.models.GetUserDataModel
import com.calvitra.firebase.auth.model.network.models.IdTokenError
import com.calvitra.firebase.auth.model.network.models.IdTokenModel
import com.calvitra.firebase.auth.model.network.models.SendPasswordResetModel
import com.calvitra.firebase.auth.model.network.models.SignInError
import com.calvitra.firebase.auth.model.network.models.SignInModel
import com.calvitra.firebase.auth.model.network.models.SignInResult
import com.calvitra.firebase.auth.model.network.models.SignUpError
import com.calvitra.firebase.auth.model.network.models.SignUpModel
import com.calvitra.firebase.auth.model.network.models.SignUpResult
import com.calvitra.firebase.auth.util.DateTimeUtil
import com.calvitra.firebase.auth.util.mapState
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.datetime.Instant

internal class FirebaseAuthImpl(
    private val apiClient: ApiClient,
    private val dateTimeUtil: DateTimeUtil,
    private val cache: Cache
) : FirebaseAuth {

    /**
     * Recomputed from the cached user on every change: null maps to Unauthenticated and anything
     * else to Authenticated, so signing out only needs to clear the cache.
     */
    override val authState: StateFlow<AuthState> = cache.user.mapState { it.toAuthState() }

    /**
     * Every token refresh saves a new user and so emits a new Authenticated state;
     * distinctUntilChanged limits this flow to real sign-in and sign-out transitions.
     */
    override val isAuthenticated: Flow<Boolean> = authState
        .map { it is AuthState.Authenticated }
        .distinctUntilChanged()

    /**
     * Local only: no request is sent, and clearing the cache turns authState to Unauthenticated.
     */
    override fun signOut() {
        cache.clear()
    }

    override suspend fun signUp(email: String, password: String): SignUpResult {
        return when (val response = apiClient.signUp(SignUpModel.Request(email, password))) {
            is ApiResponse.Error.HttpError -> {
                // return@let makes the let's value Unknown when the message matches no
                // SignUpError, so only a missing error body reaches the outer fallback.
                response.errorBody?.let { body ->
                    val error = SignUpError.values().firstOrNull {
                        it.apiName == body.error.message
                    } ?: return@let SignUpResult.Error.Unknown
                    SignUpResult.Error.ApiError(error)
                } ?: SignUpResult.Error.Unknown
            }
            is ApiResponse.Error.NetworkError -> {
                SignUpResult.Error.NetworkError
            }
            is ApiResponse.Error.SerializationError -> {
                SignUpResult.Error.Unknown
            }
            is ApiResponse.Success -> {
                // The session is saved before returning, so authState is already Authenticated
                // when the caller receives Success.
                val firebaseUser = onUserAuthenticated(
                    idToken = response.body.idToken,
                    email = email,
                    refreshToken = response.body.refreshToken,
                    expiresAt = response.body.expiresIn,
                    localId = response.body.localId
                )

                SignUpResult.Success(firebaseUser)
            }
        }
    }

    override suspend fun signIn(email: String, password: String): SignInResult {
        return when (val response = apiClient.signIn(SignInModel.Request(email, password, true))) {
            is ApiResponse.Success -> {
                SignInResult.Success(
                    onUserAuthenticated(
                        idToken = response.body.idToken,
                        email = email,
                        refreshToken = response.body.refreshToken ?: "",
                        expiresAt = response.body.expiresIn ?: "",
                        localId = response.body.localId
                    )
                )
            }
            is ApiResponse.Error.HttpError -> {
                // A plain return exits signIn from inside the lambda, so any present error returns
                // at once; only a missing body or error object reaches the Unknown below.
                response.errorBody?.error?.let { error ->
                    val apiError = SignInError.values().firstOrNull {
                        error.message == it.apiName
                    } ?: return SignInResult.Error.Unknown

                    return SignInResult.Error.ApiError(apiError)
                }
                SignInResult.Error.Unknown
            }
            is ApiResponse.Error.NetworkError -> {
                SignInResult.Error.NetworkError
            }
            is ApiResponse.Error.SerializationError -> {
                SignInResult.Error.Unknown
            }
        }
    }

    override suspend fun forgotPassword(email: String): ForgotPasswordResult {
        return when (val response = apiClient.forgotPassword(SendPasswordResetModel.Request(email = email))) {
            is ApiResponse.Error.HttpError -> {
                // The chained lets run on nullables: a missing body, missing message or unmatched
                // ForgotPasswordError all fall through to Unknown.
                response.errorBody?.error?.message?.let {
                    ForgotPasswordError.values().firstOrNull { error -> it == error.apiName }
                }?.let { apiError ->
                    return ForgotPasswordResult.Error.ApiError(apiError)
                }
                ForgotPasswordResult.Error.Unknown
            }
            is ApiResponse.Error.NetworkError -> ForgotPasswordResult.Error.NetworkConnection
            is ApiResponse.Error.SerializationError -> ForgotPasswordResult.Error.Unknown
            is ApiResponse.Success -> ForgotPasswordResult.Success
        }
    }

    override suspend fun changePassword(idToken: String, newPassword: String): ChangePasswordResult {
        // Uses the caller's token rather than the cached one, and the cache is left untouched on
        // success, so the stored idToken is not updated here.
        return when (val response = apiClient.changePassword(ChangePasswordModel.Request(idToken, newPassword, true))) {
            is ApiResponse.Error.HttpError -> {
                response.errorBody?.error?.message?.let {
                    ChangePasswordError.values().firstOrNull { error -> it == error.apiName }
                }?.let { apiError ->
                    return ChangePasswordResult.Error.ApiError(apiError)
                }
                ChangePasswordResult.Error.Unknown
            }
            is ApiResponse.Error.NetworkError -> ChangePasswordResult.Error.NetworkConnection
            is ApiResponse.Error.SerializationError -> ChangePasswordResult.Error.Unknown
            is ApiResponse.Success -> ChangePasswordResult.Success
        }
    }

    /**
     * Edits only the cached copy; nothing is sent to the server, and the call does nothing when no
     * user is signed in.
     */
    override suspend fun updateProfile(displayName: String?, photoUrl: String?) {
        val currentUser = cache.user.value ?: return
        cache.saveUser(
            currentUser.copy(
                displayName = displayName,
                photoUrl = photoUrl
            )
        )
    }

    override suspend fun refreshProfile(): Result<FirebaseUser> {
        // getJWT may refresh the token first; it returns null when signed out or when renewal
        // fails, and both cases map to this failure.
        val idToken = getJWT() ?: return Result.failure(IllegalStateException("User not authenticated"))
        
        return when (val response = apiClient.getUserData(GetUserDataModel.Request(idToken))) {
             is ApiResponse.Success -> {
                 // Read again after the request, since the cache can change while this function
                 // suspends.
                 val currentUser = cache.user.value ?: return Result.failure(IllegalStateException("User not authenticated"))
                 
                 // The first user in the response carries the updated profile
                 val updatedUser = response.body.users.firstOrNull()
                 
                 // An empty users list keeps the cached profile and still reports success.
                 if (updatedUser != null) {
                     val newUser = currentUser.copy(
                         displayName = updatedUser.displayName,
                         photoUrl = updatedUser.photoUrl
                     )
                     cache.saveUser(newUser)
                     Result.success(newUser.toFirebaseUser())
                 } else {
                     Result.success(currentUser.toFirebaseUser())
                 }
             }
             is ApiResponse.Error -> Result.failure(Exception())
        }
    }

    override suspend fun getJWT(): String? {
        val firebaseAuthStoreUser = cache.user.value ?: return null
        val now = dateTimeUtil.now
        // expiresAt must be an ISO-8601 instant string, as written by onUserAuthenticated and
        // refreshJWT, for Instant.parse to accept it.
        val expiresAt = Instant.parse(firebaseAuthStoreUser.expiresAt)
        // The comparison is strict and at second precision: with expiresAt at epoch second 4600,
        // now at 4599 returns the cached token and now at 4600 triggers a refresh.
        return if (now.epochSeconds < expiresAt.epochSeconds) {
            firebaseAuthStoreUser.idToken
        } else refreshJWT()
    }

    override suspend fun refreshJWT(): String? {
        val firebaseAuthStoreUser = cache.user.value ?: return null
        // Without a refresh token nothing can be renewed, so the caller gets null and the cache
        // stays as it is.
        val refreshToken = firebaseAuthStoreUser.refreshToken ?: return null
        return when (val accessTokenResponse = apiClient.getAccessToken(IdTokenModel.Request(refresh_token = refreshToken))) {
            is ApiResponse.Success -> {
                // Fall back to one hour when the expiry is missing or malformed
                val expiresInSeconds = accessTokenResponse.body.expires_in.toIntOrNull() ?: 3600
                // The expiry is rebuilt as now plus expires_in; for example, now at epoch second
                // 1000 with expires_in "3600" gives epoch second 4600, stored as ISO-8601 text.
                val newStoreUser = firebaseAuthStoreUser.copy(
                    idToken = accessTokenResponse.body.id_token,
                    refreshToken = accessTokenResponse.body.refresh_token,
                    expiresAt = dateTimeUtil.now.plus(expiresInSeconds.toDuration(DurationUnit.SECONDS)).toString()
                )
                cache.saveUser(newStoreUser)
                newStoreUser.idToken
            }
            is ApiResponse.Error.HttpError -> {
                // A missing body, or a message matching no IdTokenError, leaves e null, which
                // never counts as a sign-out error.
                val e = IdTokenError.values().firstOrNull { it.apiName == accessTokenResponse.errorBody?.error?.message }
                // Only errors flagged by isSignOutError end the session; other HTTP, network and
                // serialization failures keep the cached user, so a later call can retry.
                if (e?.isSignOutError() == true) {
                    signOut()
                }
                null
            }
            else -> null
        }
    }

    override suspend fun deleteAccount(): Result<Unit> {
        // getJWT may refresh first; when no usable token results, no delete request is made.
        val idToken = getJWT() ?: return Result.failure(IllegalArgumentException("Missing an id token to delete the account"))
        // This call yields no response, so the local sign-out follows whenever it completes
        // without throwing.
        apiClient.deleteAccount(DeleteUserDTO.Request(idToken))
        signOut()
        return Result.success(Unit)
    }

    /**
     * Shared by signUp and signIn: stores the new session with an absolute expiry and returns the
     * public user view. Here expiresAt is the server's relative seconds string, e.g. "1800" at
     * epoch second 200 becomes epoch second 2000.
     */
    private fun onUserAuthenticated(
        idToken: String,
        email: String,
        refreshToken: String,
        expiresAt: String,
        localId: String
    ): FirebaseUser {
        // Fall back to one hour when the expiry is missing or malformed
        val expiresInSeconds = expiresAt.toIntOrNull() ?: 3600
        val now = dateTimeUtil.now
        // displayName and photoUrl are not passed, so they keep the entity's default values until
        // updateProfile or refreshProfile sets them.
        val firebaseAuthStoreUser = FirebaseUserEntity(
            idToken = idToken,
            email = email,
            refreshToken = refreshToken,
            expiresAt = now.plus(expiresInSeconds.toDuration(DurationUnit.SECONDS)).toString(),
            localId = localId
        )
        // Saving replaces any previous session and makes authState emit Authenticated for this
        // user.
        cache.saveUser(firebaseAuthStoreUser)
        return firebaseAuthStoreUser.toFirebaseUser()
    }
}

// A missing cached user means signed out; the stored expiry is re-emitted in ISO-8601 form.
private fun FirebaseUserEntity?.toAuthState(): AuthState {
    // Any cached entity counts as Authenticated, even one whose token has expired; expiry is
    // checked only by getJWT.
    if (this == null) return AuthState.Unauthenticated
    return AuthState.Authenticated(
        toFirebaseUser(),
        idToken,
        Instant.parse(expiresAt).toString()
    )
}

/**
 * The arguments are positional, so their order must follow FirebaseUser's constructor.
 */
private fun FirebaseUserEntity.toFirebaseUser(): FirebaseUser =
    FirebaseUser(localId, email, photoUrl, displayName)
