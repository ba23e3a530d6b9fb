/*
 * Declares the per-platform Ktor engine factory that each target must provide.
 */
package com.calvitra.firebase.auth

import io.ktor.client.engine.HttpClientEngine

internal expect fun createHttpClientEngine(): HttpClientEngine
