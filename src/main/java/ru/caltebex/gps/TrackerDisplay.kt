/*
 * An immutable status snapshot for display. It scans an event list for the latest delivery
 * outcome, confirmation and service failure, skipping events timed before epoch. With the
 * newest-first list from TrackerJournal.events, firstOrNull picks the newest match. serviceState
 * combines the enabled flag, foreground status, failures and elapsed time into one state.
 */
package ru.caltebex.gps

import ru.caltebex.gps.EventKind.DELIVERY_FAILED
import ru.caltebex.gps.EventKind.FRESH_CONFIRMED
import ru.caltebex.gps.EventKind.INCOMPLETE
import ru.caltebex.gps.EventKind.PACKET_CONFIRMED
import ru.caltebex.gps.EventKind.PAIR_REJECTED
import ru.caltebex.gps.EventKind.SKIPPED
import ru.caltebex.gps.TrackingServiceState.FAILED
import ru.caltebex.gps.TrackingServiceState.RUNNING
import ru.caltebex.gps.TrackingServiceState.STARTING
import ru.caltebex.gps.TrackingServiceState.STOPPED

data class TrackerDisplay(
    val connected: Boolean = false,
    val fineLocation: Boolean = false,
    val backgroundLocation: Boolean = false,
    val measuredAt: Long? = null,
    val serviceForeground: Boolean = false,
    val events: List<TrackingEvent> = emptyList(),
    val epoch: Long = 0,
    val now: Long = System.currentTimeMillis(),
) {
    val latestDelivery: TrackingEvent? get() = events.firstOrNull { it.time >= epoch && it.kind in deliveryEvents }
    val latestConfirmation: TrackingEvent? get() = events.firstOrNull { it.time >= epoch && it.kind in confirmations }

    // A service that has not reached the foreground gets 12 s before it counts as failed.
    fun serviceState(enabled: Boolean): TrackingServiceState =
        when {
            !enabled -> STOPPED
            serviceForeground -> RUNNING
            // A failure event at or after epoch ends the startup grace period early.
            serviceFailure != null -> FAILED
            // Example: with epoch 1000 and now 8000, 7000 < 12000 gives STARTING, while now 14000
            // gives FAILED.
            now - epoch < 12_000L -> STARTING
            else -> FAILED
        }

    val serviceFailure: TrackingEvent? get() = events.firstOrNull { it.time >= epoch && it.kind in serviceFailures }

    private companion object {
        /**
         * Every upload outcome counts as a delivery, including skipped, rejected, failed and
         * incomplete ones, not only confirmations.
         */
        val deliveryEvents = setOf(FRESH_CONFIRMED, PACKET_CONFIRMED, SKIPPED, PAIR_REJECTED, DELIVERY_FAILED, INCOMPLETE)
    }
}
