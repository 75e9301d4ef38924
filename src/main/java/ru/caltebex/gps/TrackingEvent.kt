/*
 * An event record holding its time, kind and optional fix measurement time.
 */
package ru.caltebex.gps

data class TrackingEvent(
    val time: Long,
    val kind: EventKind,
    val measuredAt: Long? = null,
) {
    companion object {
        fun now(kind: EventKind, fixAt: Long? = null) = TrackingEvent(System.currentTimeMillis(), kind, fixAt)
    }
}
