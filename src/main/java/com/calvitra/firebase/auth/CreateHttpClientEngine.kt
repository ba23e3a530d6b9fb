/*
 * Supplies the Android Ktor engine as this platform's actual HTTP client engine.
 */
package com.calvitra.firebase.auth

import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.android.Android

internal actual fun createHttpClientEngine(): HttpClientEngine =
    Android.create()
