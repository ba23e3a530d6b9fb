/*
 * Abstracts the current time, so tests can substitute a clock they set themselves.
 */
package com.calvitra.firebase.auth.util

import kotlinx.datetime.Instant

internal interface DateTimeUtil {
    val now: Instant
}
