package io.lorralor.sharedmodule.datetime

import kotlinx.datetime.Instant

/**
 * The SDK's clock: Clock.System.now() is the current instant (kotlinx-datetime).
 */
object Clock {
    object System {
        fun now(): Instant = kotlinx.datetime.Clock.System.now()
    }
}
