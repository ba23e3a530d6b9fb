/*
 * Holds one optional signed-in user, exposed as a StateFlow that saveUser and clear update.
 */
package com.calvitra.firebase.auth

import com.calvitra.firebase.auth.model.FirebaseUserEntity

import kotlinx.coroutines.flow.StateFlow

interface Cache {
    val user: StateFlow<FirebaseUserEntity?>
    fun saveUser(user: FirebaseUserEntity)
    fun clear()
}
