/*
 * Robolectric tests that run Tracker through sharedTracker, with HostApplication having set up the
 * library. Each test grants fine location, builds a started tracker aimed at a TestReceiver or an
 * unused address, and feeds fixes through the LocationManager shadow. Uploads happen on the
 * tracker's worker, so tests wait on log messages and polled requests, not on return values.
 */
package org.pelsavan.client

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import java.net.ServerSocket
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class TrackerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val locations = shadowOf(app.getSystemService(LocationManager::class.java))
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)

    @Before
    fun grantLocation() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * Angle 0 turns off the bearing check and distance 10 needs 10 m between fixes. Buffer and
     * wake lock are on, and X-Key tests the configured headers.
     */
    private fun tracker(url: String) = sharedTracker(
        Config(url, "bus-7", LocationConfig(Accuracy.HIGH, 0, 10, false), true, true, headers = mapOf("X-Key" to "k")),
    ).apply { start() }

    // Each fix lies about 110 m north of the one before, so the tracker accepts it.
    private fun fix(step: Int): Long {
        val time = System.currentTimeMillis() + step * 2_000L
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 59.0 + step * 0.001
            longitude = 30.0
            this.time = time
            elapsedRealtimeNanos = step * 2_000_000_000L
            speed = 10f
        })
        return time
    }

    /**
     * Matches by prefix because the messages carry variable values.
     */
    private fun Tracker.logged(message: String) = eventually { getLogs().any { it.message.startsWith(message) } }

    @Test
    fun tracksAndUploadsWithConfigHeaders() = TestReceiver { 201 to "" }.use { receiver ->
        val tracker = tracker(receiver.url)
        // start must have asked for TrackerService.
        assertEquals(TrackerService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        val time = fix(0)
        val request = receiver.requests.poll(10, SECONDS)!!
        assertEquals("k", request.headers.getFirst("X-Key"))
        assertEquals(mapOf("id" to "bus-7", "lat" to "59.0", "lon" to "30.0", "timestamp" to "$time"),
            request.form.filterKeys { it in setOf("id", "lat", "lon", "timestamp") })
        // 10 m/s × 3600 / 1852 ≈ 19.44 knots.
        assertEquals(19.44, request.form.getValue("speed").toDouble(), 0.01)
        tracker.logged("Upload response 201")
        tracker.logged("Location accepted ")
        assertEquals(time, tracker.state.value.lastAcceptedLocation?.time)
        // The shared instance is the same tracker, so it sees the same state.
        assertEquals(time, sharedTracker()!!.state.value.lastAcceptedLocation?.time)
    }

    @Test
    fun serverErrorKeepsThePositionAndClientErrorDropsIt() {
        // 503 keeps the first position, and the second fix sends it again. 422 then drops it, and
        // the loop goes on to the second position, which gets 200. That gives first, first,
        // second.
        val codes = ArrayDeque(listOf(503, 422, 200))
        TestReceiver { codes.removeFirst() to "" }.use { receiver ->
            val tracker = tracker(receiver.url)
            val first = fix(0)
            tracker.logged("Upload response 503")
            val second = fix(1)
            val sent = List(3) { receiver.requests.poll(10, SECONDS)!!.form.getValue("timestamp").toLong() }
            assertEquals(listOf(first, first, second), sent)
            tracker.logged("Upload response 200")
            // The queue is empty, so nothing else arrives.
            assertNull(receiver.requests.poll(1, SECONDS))
        }
    }

    @Test
    fun offlinePositionIsSentWhenTheNetworkReturns() = TestReceiver { 200 to "" }.use { receiver ->
        val closedPort = ServerSocket(0).use { it.localPort }
        val tracker = tracker("http://127.0.0.1:$closedPort/gps/token")
        val time = fix(0)
        tracker.logged("Upload error: ")
        // send reads config on every upload, so the resend goes to the receiver.
        tracker.updateConfig(tracker.config.copy(serverUrl = receiver.url))
        val network = connectivity.activeNetwork!!
        // onLost comes first because onAvailable alone does not resend.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(network); it.onAvailable(network) }
        tracker.logged("Network restored")
        assertEquals("$time", receiver.requests.poll(10, SECONDS)!!.form["timestamp"])
    }

    @Test
    fun stopEndsUpdatesWakeLockAndService() {
        // No fix is simulated, so nothing is ever sent to this address.
        val tracker = tracker("http://127.0.0.1:9/gps/token")
        // The config enables the wake lock, so start must hold one.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        tracker.stop()
        assertFalse(tracker.state.value.enabled)
        assertTrue(locations.getLocationUpdateListeners().isEmpty())
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(TrackerService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }
}
