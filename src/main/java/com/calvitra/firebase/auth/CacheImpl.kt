/*
 * Persists the signed-in user as a JSON string under one settings key and mirrors it in a
 * StateFlow. The flow starts from whatever is stored at construction, so a previously saved user
 * is restored at once. saveUser and clear write settings first, then update the flow.
 */
package com.calvitra.firebase.auth

import com.calvitra.firebase.auth.model.FirebaseUserEntity
import com.russhwolf.settings.Settings

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal class CacheImpl(private val settings: Settings) : Cache {
    private val _user: MutableStateFlow<FirebaseUserEntity?> = MutableStateFlow(
        settings.getStringOrNull(FIREBASE_USER_KEY)?.let {
            Json.decodeFromString<FirebaseUserEntity>(it)
        }
    )

    override val user = _user.asStateFlow()

    override fun saveUser(user: FirebaseUserEntity) {
        settings.putString(FIREBASE_USER_KEY, Json.encodeToString(user))
        _user.value = user
    }

    override fun clear() {
        settings.remove(FIREBASE_USER_KEY)
        _user.value = null
    }

    companion object {
        const val FIREBASE_USER_KEY = "firebase-user-key"
    }

}
