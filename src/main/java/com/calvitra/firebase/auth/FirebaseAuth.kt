/*
 * Public contract for email and password authentication: account creation, sign-in, sign-out,
 * password reset and change, account deletion, profile edits and ID-token access. authState and
 * isAuthenticated let callers observe the session. getJWT returns a usable token, and refreshJWT
 * forces a renewal. Failures come back as result types, Result or null.
 */
package com.calvitra.firebase.auth

import com.calvitra.firebase.auth.model.FirebaseUser
import com.calvitra.firebase.auth.model.network.models.ChangePasswordResult
import com.calvitra.firebase.auth.model.network.models.ForgotPasswordResult
import com.calvitra.firebase.auth.model.network.models.SignInResult
import com.calvitra.firebase.auth.model.network.models.SignUpResult

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface FirebaseAuth {
    val authState: StateFlow<AuthState>
    val isAuthenticated: Flow<Boolean>
    fun signOut()
    suspend fun signUp(email: String, password: String): SignUpResult
    suspend fun signIn(email: String, password: String): SignInResult
    suspend fun forgotPassword(email: String): ForgotPasswordResult
    suspend fun changePassword(idToken: String, newPassword: String): ChangePasswordResult
    suspend fun deleteAccount(): Result<Unit>
    suspend fun getJWT(): String?
    suspend fun updateProfile(displayName: String?, photoUrl: String?)
    suspend fun refreshProfile(): Result<FirebaseUser>
    suspend fun refreshJWT(): String?
}
