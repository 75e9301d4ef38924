/*
 * Keeps a journal of tracking events as a JSON array under "journal" in SharedPreferences, capped
 * at the 200 latest by time. Events come from two sources. append and recordReceipt persist
 * events. events() adds events parsed on the fly from SDK log messages, which are never stored.
 * Top-level helpers pick the confirmation kind by how recent the measurement is.
 */
package ru.caltebex.gps

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import org.pelsavan.client.LogEntry
import ru.caltebex.gps.EventKind.DELIVERY_FAILED
import ru.caltebex.gps.EventKind.FIX
import ru.caltebex.gps.EventKind.FRESH_CONFIRMED
import ru.caltebex.gps.EventKind.INCOMPLETE
import ru.caltebex.gps.EventKind.NETWORK_RESTORED
import ru.caltebex.gps.EventKind.PACKET_CONFIRMED
import ru.caltebex.gps.EventKind.PAIR_REJECTED
import ru.caltebex.gps.EventKind.SERVICE_NOT_RUNNING
import ru.caltebex.gps.EventKind.SERVICE_START_BLOCKED
import ru.caltebex.gps.EventKind.SERVICE_START_DENIED
import ru.caltebex.gps.EventKind.SKIPPED

class TrackerJournal(private val prefs: SharedPreferences) {
    /**
     * Any parse error, including an unknown kind name, discards the whole stored journal and
     * starts empty.
     */
    private var storedEvents = runCatching {
        val array = JSONArray(prefs.getString("journal", "[]"))
        (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            TrackingEvent(
                time = item.getLong("time"),
                kind = EventKind.valueOf(item.getString("kind")),
                measuredAt = item.optLong("measured_at").takeIf { it > 0 },
            )
        }.takeLast(JOURNAL_LIMIT)
    }.getOrDefault(emptyList())

    fun append(event: TrackingEvent) {
        // Re-sorting before trimming means an event older than all 200 stored ones is dropped at
        // once. The full array is rewritten on every call.
        storedEvents = (storedEvents + event).sortedBy { it.time }.takeLast(JOURNAL_LIMIT)
        val array = JSONArray()
        storedEvents.forEach {
            array.put(JSONObject().put("time", it.time).put("kind", it.kind.name).put("measured_at", it.measuredAt))
        }
        prefs.edit().putString("journal", array.toString()).apply()
    }

    fun recordReceipt(event: TrackingEvent) {
        val duplicate = storedEvents.any {
            // The second test rejects a repeat confirmation for the same measurement. Two
            // confirmations both lacking measuredAt also count as duplicates, since null == null.
            it.time == event.time || (event.kind in confirmations && it.kind in confirmations && event.measuredAt == it.measuredAt)
        }
        if (!duplicate) append(event)
    }

    /**
     * The merged list is newest first and capped at 200, so log-derived events can push stored
     * ones out.
     */
    fun events(logs: List<LogEntry>): List<TrackingEvent> =
        (logs.mapNotNull(::sdkEvent) + storedEvents)
            .sortedByDescending { it.time }
            .take(JOURNAL_LIMIT)

    private fun sdkEvent(log: LogEntry): TrackingEvent? {
        // Exact status codes must be matched before the generic prefix. For example, "Upload
        // response 404" gives PAIR_REJECTED, while "Upload response 500" falls through to
        // DELIVERY_FAILED.
        val kind = when (val message = log.message) {
            "Upload response 201", "Upload response 200" -> return null
            "Upload response 204" -> SKIPPED
            "Upload response 422" -> INCOMPLETE
            in rejectedPairResponses -> PAIR_REJECTED
            "Network restored" -> NETWORK_RESTORED
            else -> when {
                message.startsWith("Upload response ") || message.startsWith("Upload error:") -> DELIVERY_FAILED
                message.startsWith("Location accepted ") -> FIX
                message.startsWith("Service start blocked:") -> SERVICE_START_BLOCKED
                message.startsWith("Foreground start not allowed:") -> SERVICE_START_BLOCKED
                message.startsWith("Foreground start denied:") -> SERVICE_START_DENIED
                else -> return null
            }
        }
        // Log-derived events never carry a measurement time.
        return TrackingEvent(time = log.time, kind = kind)
    }

    private companion object {
        const val JOURNAL_LIMIT = 200
        val rejectedPairResponses = setOf("Upload response 401", "Upload response 403", "Upload response 404")
    }
}

/**
 * Shared with TrackerDisplay, which filters display events by these sets.
 */
internal val confirmations = setOf(FRESH_CONFIRMED, PACKET_CONFIRMED)
internal val serviceFailures = setOf(SERVICE_START_BLOCKED, SERVICE_START_DENIED, SERVICE_NOT_RUNNING)

// Fresh means measured at most 20 s before now, tolerating up to 5 s of clock skew ahead.
fun freshMeasurement(now: Long, measuredAt: Long?): Boolean =
    measuredAt != null && now - measuredAt in -5_000L..20_000L

/**
 * Example: with now 100000, measuredAt 85000 differs by 15000, giving FRESH_CONFIRMED. With
 * measuredAt 70000 or null, the result is PACKET_CONFIRMED.
 */
fun confirmationKind(now: Long, measuredAt: Long?): EventKind =
    if (freshMeasurement(now, measuredAt)) FRESH_CONFIRMED else PACKET_CONFIRMED
