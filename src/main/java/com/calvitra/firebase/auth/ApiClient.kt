/*
 * Declares the suspending network calls the auth layer makes, one per remote operation. Each call
 * takes a request model and returns an ApiResponse. That response is either a typed success body
 * or an error carrying ApiErrorResponse. FirebaseAuthImpl turns these responses into its own
 * result types.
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

internal interface ApiClient {
    suspend fun signIn(request: SignInModel.Request): ApiResponse<SignInModel.Response, ApiErrorResponse>
    suspend fun signUp(request: SignUpModel.Request): ApiResponse<SignUpModel.Response, ApiErrorResponse>
    suspend fun getAccessToken(request: IdTokenModel.Request): ApiResponse<IdTokenModel.Response, ApiErrorResponse>
    suspend fun forgotPassword(request: SendPasswordResetModel.Request): ApiResponse<SendPasswordResetModel.Response, ApiErrorResponse>
    suspend fun changePassword(request: ChangePasswordModel.Request): ApiResponse<ChangePasswordModel.Response, ApiErrorResponse>
    /**
     * Unlike the other calls, this one returns nothing, so its caller gets no success or error
     * value to inspect and only sees thrown exceptions.
     */
    suspend fun deleteAccount(request: DeleteUserDTO.Request)
    suspend fun getUserData(request: GetUserDataModel.Request): ApiResponse<GetUserDataModel.Response, ApiErrorResponse>
}
