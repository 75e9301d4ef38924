/*
 * Runs one delivery probe: it waits for a GPS fix and checks that the fix is recent and carries
 * speed. It then confirms that a network is present, posts the position as a URL-encoded form to
 * the configured server, and turns the HTTP status into an event kind. send drives the steps in
 * order and reports progress and the outcome through its callback. fix and upload are its only
 * helpers, and the blocking upload runs on the IO dispatcher.
 */
package ru.caltebex.gps

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.os.CancellationSignal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.pelsavan.client.Config
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import kotlin.coroutines.resume

class PositionProbe(private val context: Context) {

    private val locationManager = context.getSystemService(LocationManager::class.java)

    /**
     * Выполняет один цикл проверки канала передачи: ждет фиксацию GPS, проверяет ее
     * и отправляет позицию на сервер. Каждый исход сообщается через [event].
     */
    suspend fun send(config: Config, event: (TrackingEvent) -> Unit) {
        // Замер начинается до запроса фиксации: время позиции сравнивается с моментом начала проверки.
        val probeStartedAt = System.currentTimeMillis()

        // Сообщаем о начале ожидания фиксации.
        event(TrackingEvent.now(EventKind.PROBE_LOCATING))
        val location = fix()
        if (location == null) {
            event(TrackingEvent.now(EventKind.NO_FIX))
            return
        }

        // The fix is accepted only if its time lies between 5 s before the probe started and 5 s
        // after now; a fix stamped T-6000 for a probe started at T is reported as stale.
        if (location.time < probeStartedAt - MAX_FIX_AGE_MS ||
            location.time > System.currentTimeMillis() + MAX_FUTURE_FIX_AGE_MS
        ) {
            event(TrackingEvent.now(EventKind.STALE_FIX, fixAt = location.time))
            return
        }

        if (!location.hasSpeed()) {
            // Позиция без скорости не отправляется.
            event(TrackingEvent.now(EventKind.NO_SPEED, fixAt = location.time))
            return
        }

        if (!context.hasDeliveryNetwork()) {
            // Без сети проверка завершается сразу, ожидание сети не создается.
            event(TrackingEvent.now(EventKind.PROBE_OFFLINE, fixAt = location.time))
            return
        }

        event(TrackingEvent.now(EventKind.PROBE_SENDING, fixAt = location.time))
        // Only the network I/O moves to Dispatchers.IO, and the result event is raised back in the
        // caller's context.
        val result = withContext(Dispatchers.IO) { upload(config, location) }
        event(TrackingEvent.now(result, fixAt = location.time))
    }

    /**
     * Returns null when the GPS provider is disabled, when no fix arrives within 25 s, or when the
     * platform delivers a null location.
     */
    private suspend fun fix(): Location? {
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) return null
        return withTimeoutOrNull(LOCATION_TIMEOUT_MS) {
            suspendCancellableCoroutine { continuation ->
                val signal = CancellationSignal()
                // When the timeout cancels the coroutine, the cancellation signal also stops the
                // pending platform location request.
                continuation.invokeOnCancellation { signal.cancel() }
                LocationManagerCompat.getCurrentLocation(
                    locationManager,
                    LocationManager.GPS_PROVIDER,
                    signal,
                    ContextCompat.getMainExecutor(context),
                ) { continuation.resume(it) }
            }
        }
    }

    private fun upload(config: Config, location: Location): EventKind {
        val parameters = buildMap {
            put("id", config.deviceId)
            put("lat", location.latitude.toString())
            put("lon", location.longitude.toString())
            put("timestamp", location.time.toString())
            // Converts metres per second to knots, so 10 m/s is sent as 36000 / 1852 ≈ 19.44.
            put("speed", (location.speed * 3600.0 / 1852.0).toString())
            put("alarm", Pairing.probeAlarm)
            // Accuracy, altitude and bearing are sent only when the location reports them, so the
            // form may have between six and nine fields.
            if (location.hasAccuracy()) put("accuracy", location.accuracy.toString())
            if (location.hasAltitude()) put("altitude", location.altitude.toString())
            if (location.hasBearing()) put("bearing", location.bearing.toString())
        }
        // Only the values are URL-encoded, because the keys are fixed ASCII names.
        val body = parameters.entries
            .joinToString("&") { (key, value) ->
                "$key=${URLEncoder.encode(value, Charsets.UTF_8.name())}"
            }
            .toByteArray(Charsets.UTF_8)

        val connection = (URI.create(config.serverUrl).toURL().openConnection() as HttpURLConnection)
        return try {
            connection.requestMethod = "POST"
            // Перенаправления не выполняются: ответ 3xx считается ошибкой доставки.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 8_000
            connection.readTimeout = 12_000
            connection.doOutput = true
            // The declared length must equal the bytes written below, which is why the body is
            // fully encoded before the connection is configured.
            connection.setFixedLengthStreamingMode(body.size)
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // Headers from the config are applied after Content-Type, so a header of the same name
            // replaces it.
            config.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            connection.outputStream.use { it.write(body) }
            when (connection.responseCode) {
                200 -> EventKind.PACKET_CONFIRMED
                // For 201, the kind is worked out from the current time and the fix time.
                201 -> confirmationKind(System.currentTimeMillis(), location.time)
                204 -> EventKind.SKIPPED
                401 -> EventKind.PAIR_REJECTED
                403, 404 -> EventKind.PAIR_REJECTED
                409 -> EventKind.STALE_FIX
                422 -> EventKind.INCOMPLETE
                else -> EventKind.DELIVERY_FAILED
            }
        } catch (_: IOException) {
            // Connect and read timeouts are IOExceptions, so they also end here as a failed
            // delivery.
            EventKind.DELIVERY_FAILED
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        const val LOCATION_TIMEOUT_MS = 25_000L
        const val MAX_FIX_AGE_MS = 5_000L
        const val MAX_FUTURE_FIX_AGE_MS = 5_000L
    }
}

/**
 * Returns true only when an active network exists and declares internet capability, and returns
 * false if either lookup yields null.
 */
fun Context.hasDeliveryNetwork(): Boolean {
    val manager = getSystemService(ConnectivityManager::class.java)
    val active = manager.activeNetwork ?: return false
    val capabilities = manager.getNetworkCapabilities(active) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}
