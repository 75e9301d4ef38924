@file:JvmName("TrackerJournalKt")

package ru.caltebex.gps

import ru.caltebex.gps.EventKind.FRESH_CONFIRMED
import ru.caltebex.gps.EventKind.PACKET_CONFIRMED
import ru.caltebex.gps.EventKind.SERVICE_NOT_RUNNING
import ru.caltebex.gps.EventKind.SERVICE_START_BLOCKED
import ru.caltebex.gps.EventKind.SERVICE_START_DENIED

/**
 * Confirmations are compared by measuredAt in recordReceipt's duplicate check.
 */
internal val confirmations = setOf(FRESH_CONFIRMED, PACKET_CONFIRMED)
internal val serviceFailures = setOf(SERVICE_START_BLOCKED, SERVICE_START_DENIED, SERVICE_NOT_RUNNING)

// Fresh means measured at most 20 s before now, tolerating up to 5 s of clock skew ahead.
fun freshMeasurement(now: Long, measuredAt: Long?): Boolean =
    measuredAt != null && now - measuredAt in -5_000L..20_000L

/**
 * A null or stale measurement, such as one 20_001 ms old, gives PACKET_CONFIRMED.
 */
fun confirmationKind(now: Long, measuredAt: Long?): EventKind =
    if (freshMeasurement(now, measuredAt)) FRESH_CONFIRMED else PACKET_CONFIRMED
