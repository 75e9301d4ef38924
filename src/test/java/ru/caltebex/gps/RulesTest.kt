/*
 * Robolectric tests of the app's rules: pairing input checks, the grace period for the tracking
 * service state, how the journal stores receipts and turns tracker log lines into events, and how
 * the probe and the receipt-status call read a receiver's answers. The network tests run against a
 * TestReceiver whose reply is read from a captured variable on every request, so one receiver
 * serves several cases in turn.
 */
package ru.caltebex.gps

import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.pelsavan.client.LogEntry
import org.pelsavan.client.TestReceiver
import org.pelsavan.client.online
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.caltebex.gps.EventKind.DELIVERY_FAILED
import ru.caltebex.gps.EventKind.FIX
import ru.caltebex.gps.EventKind.FRESH_CONFIRMED
import ru.caltebex.gps.EventKind.INCOMPLETE
import ru.caltebex.gps.EventKind.NETWORK_RESTORED
import ru.caltebex.gps.EventKind.PACKET_CONFIRMED
import ru.caltebex.gps.EventKind.PAIR_REJECTED
import ru.caltebex.gps.EventKind.SERVICE_START_BLOCKED
import ru.caltebex.gps.EventKind.SERVICE_START_DENIED
import ru.caltebex.gps.EventKind.SKIPPED
import ru.caltebex.gps.EventKind.STALE_FIX
import ru.caltebex.gps.TrackingServiceState.FAILED
import ru.caltebex.gps.TrackingServiceState.RUNNING
import ru.caltebex.gps.TrackingServiceState.STARTING
import ru.caltebex.gps.TrackingServiceState.STOPPED

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A well-formed address; the refusal cases below are variants of its shape.
     */
    private val link = "https://tracking.example/gps/Ab_9-"

    /**
     * Every call wraps the same "journal" preferences file, so a new instance reads what an
     * earlier one recorded.
     */
    private fun journal() = TrackerJournal(app.getSharedPreferences("journal", Context.MODE_PRIVATE))

    /**
     * Gives the refusal message, or null when Pairing.config accepts the input.
     */
    private fun refusal(id: String, address: String) = runCatching { Pairing.config(id, address) }.exceptionOrNull()?.message

    @Test
    fun pairingChecksTheIdAndTheLink() {
        // Spaces around both the id and the address are trimmed.
        val config = Pairing.config(" bus-7 ", " $link ")
        assertEquals("bus-7" to link, config.deviceId to config.serverUrl)
        for (id in listOf("", "bus 7", "b".repeat(129))) assertEquals("Проверьте идентификатор устройства.", refusal(id, link))
        // Refused: plain http, an explicit port, user info, a query, a fragment, a trailing slash,
        // an empty last segment and a space. Each address doubles as the assertion message, so a
        // failure names it.
        for (address in listOf("http://tracking.example/gps/a", "https://tracking.example:8443/gps/a",
            "https://user@tracking.example/gps/a", "https://tracking.example/gps/a?b", "https://tracking.example/gps/a#b",
            "https://tracking.example/gps/a/", "https://tracking.example/gps/", "https://tracking.example/gps/a b")) {
            assertEquals(address, "Вставьте полную ссылку подключения, которую выдал администратор Busstop.", refusal("bus-7", address))
        }
        // The existing ack header is overwritten, unrelated headers are kept, and the queue header
        // is added.
        val upgraded = Pairing.withQueueDelivery(config.copy(headers = mapOf("X-SPS-Phone-Ack" to "old", "X-Own" to "1")))
        assertEquals(mapOf("X-SPS-Phone-Ack" to "fresh-receipt-v1", "X-Own" to "1", "X-SPS-Phone-Queue" to "1"), upgraded.headers)
    }

    @Test
    fun serviceStateHasATwelveSecondGrace() {
        // A failure logged at 2 000 counts only when it comes after the epoch. With false the
        // state is STOPPED even while foreground. Foreground wins over a logged failure. With
        // epoch 3 000 the failure is ignored, and at 14 999 ms the state is still STARTING; at 15
        // 000 ms, 12 s after the epoch with no foreground, it becomes FAILED.
        val failure = TrackingEvent(2_000, SERVICE_START_BLOCKED)
        assertEquals(STOPPED, TrackerDisplay(serviceForeground = true).serviceState(false))
        assertEquals(RUNNING, TrackerDisplay(serviceForeground = true, events = listOf(failure), epoch = 1_000, now = 2_000).serviceState(true))
        assertEquals(FAILED, TrackerDisplay(events = listOf(failure), epoch = 1_000, now = 2_000).serviceState(true))
        assertEquals(STARTING, TrackerDisplay(events = listOf(failure), epoch = 3_000, now = 14_999).serviceState(true))
        assertEquals(FAILED, TrackerDisplay(epoch = 3_000, now = 15_000).serviceState(true))
    }

    @Test
    fun journalKeepsOneEntryPerReceipt() {
        // Of six receipts only these three remain: the SKIPPED repeat at 1 000, the
        // PACKET_CONFIRMED at 2 000 carrying 900 and the FRESH_CONFIRMED at 5 000 are dropped.
        val kept = listOf(TrackingEvent(1_000, FRESH_CONFIRMED, 900), TrackingEvent(3_000, SKIPPED, 900), TrackingEvent(4_000, PACKET_CONFIRMED))
        journal().apply {
            recordReceipt(kept[0])
            recordReceipt(TrackingEvent(1_000, SKIPPED))
            recordReceipt(TrackingEvent(2_000, PACKET_CONFIRMED, 900))
            recordReceipt(kept[1])
            recordReceipt(kept[2])
            recordReceipt(TrackingEvent(5_000, FRESH_CONFIRMED))
        }
        // With no log lines to merge, events() returns only the stored receipts, newest first.
        assertEquals(kept.reversed(), journal().events(emptyList()))
    }

    @Test
    fun trackerLogLinesBecomeJournalEvents() {
        // Each line is paired with the kind it should yield; a 200 upload and "Service created"
        // yield none.
        val lines = listOf(
            "Upload response 200" to null, "Upload response 204" to SKIPPED, "Upload response 422" to INCOMPLETE,
            "Upload response 403" to PAIR_REJECTED, "Upload response 500" to DELIVERY_FAILED,
            "Upload error: java.net.ConnectException" to DELIVERY_FAILED, "Location accepted 59.9,30.3 at 1" to FIX,
            "Network restored" to NETWORK_RESTORED, "Service start blocked: x" to SERVICE_START_BLOCKED,
            "Foreground start not allowed: x" to SERVICE_START_BLOCKED, "Foreground start denied: x" to SERVICE_START_DENIED,
            "Service created" to null,
        )
        // A line's index plus one becomes its log time and so its event time.
        val events = journal().events(lines.mapIndexed { index, (message, _) -> LogEntry(index + 1L, message) })
        assertEquals(lines.mapIndexedNotNull { index, (_, kind) -> kind?.let { TrackingEvent(index + 1L, it) } }.reversed(), events)
    }

    @Test
    fun probeMapsTheReceiversAnswers() {
        online(app)
        // Several answers share a kind: 302 and 503 are delivery failures, and 401 and 404 are
        // pair rejections.
        val answers = mapOf(200 to PACKET_CONFIRMED, 201 to FRESH_CONFIRMED, 204 to SKIPPED, 401 to PAIR_REJECTED,
            404 to PAIR_REJECTED, 409 to STALE_FIX, 422 to INCOMPLETE, 302 to DELIVERY_FAILED, 503 to DELIVERY_FAILED)
        var code = 0
        TestReceiver { code to "" }.use { receiver ->
            val config = Pairing.config("bus-7", link).copy(serverUrl = receiver.url)
            val results = answers.keys.map { answer ->
                code = answer
                var result: EventKind? = null
                // MainScope runs on the main looper, which Robolectric keeps paused; idle() runs
                // the probe up to the point where it waits for a fix.
                val probe = MainScope().launch { PositionProbe(app).send(config) { result = it.kind } }
                shadowOf(Looper.getMainLooper()).idle()
                // A fix timed now with a speed of 1 m/s is fed to the location service.
                shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
                    Location(LocationManager.GPS_PROVIDER).apply {
                        time = System.currentTimeMillis()
                        speed = 1f
                    },
                )
                // Advances the paused main looper in 10 ms steps until the probe's job ends, so
                // its delays and main-thread continuations run.
                while (probe.isActive) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
                result
            }
            assertEquals(answers.values.toList(), results)
        }
    }

    @Test
    fun receiptStatusRefusesWhatItCannotTrust() {
        // Only the last reply is accepted: a 404, a forwarded reply padded past 1 000 characters
        // and a "queued" result all give null. A no_speed result becomes SKIPPED, timed at
        // received_at_ms.
        var answer = 404 to ""
        TestReceiver { answer }.use { receiver ->
            val config = Pairing.config("bus-7", link).copy(serverUrl = receiver.url)
            assertNull(latestPhoneReceipt(config))
            answer = 200 to """{"received_at_ms":5,"result":"forwarded","pad":"${"x".repeat(1_000)}"}"""
            assertNull(latestPhoneReceipt(config))
            answer = 200 to """{"received_at_ms":5,"result":"queued"}"""
            assertNull(latestPhoneReceipt(config))
            answer = 200 to """{"received_at_ms":5,"observed_at_ms":0,"result":"no_speed"}"""
            assertEquals(TrackingEvent(5, SKIPPED), latestPhoneReceipt(config))
        }
    }
}
