/*
 * Builds the public FirebaseAuth entry point: a platform HTTP engine goes into the API client, and
 * that client, the system clock and a settings-backed cache go to FirebaseAuthImpl.
 */
@file:JvmName("FirebaseAuthKt")

package com.calvitra.firebase.auth

import com.calvitra.firebase.auth.util.DateTimeUtilImpl
import com.russhwolf.settings.Settings

import kotlinx.coroutines.Dispatchers

/**
 * Each call builds its own engine, client and cache.
 */
fun createFirebaseAuth(apiKey: String): FirebaseAuth {
    val httpClientEngine = createHttpClientEngine()
    val apiClient = ApiClientImpl(
        engine = httpClientEngine,
        apiKey = apiKey,
        ioContext = Dispatchers.IO
    )
    return FirebaseAuthImpl(
        apiClient = apiClient,
        dateTimeUtil = DateTimeUtilImpl(),
        cache = CacheImpl(Settings())
    )
}
