/*
 * Supplies the real system time, read afresh on each access.
 */
package com.calvitra.firebase.auth.util

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

internal class DateTimeUtilImpl : DateTimeUtil {
    override val now: Instant get() = Clock.System.now()
}
