/*
 * Turns GPS fixes into queued positions and uploads them as form posts. start saves the enabled
 * state, starts TrackerService and calls follow. follow registers location updates on a single
 * worker thread, a default-network callback and an optional wake lock, and stop undoes all three.
 * Each fix passes the accepts filter, is logged, is recorded in state and is enqueued with battery
 * data, and then send drains the queue through upload. State changes go through the StateFlow and
 * are persisted together by save, while config is persisted by updateConfig.
 */
package org.pelsavan.client

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.BatteryManager
import android.os.PowerManager
import androidx.core.content.ContextCompat
import androidx.core.location.LocationListenerCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.location.LocationRequestCompat
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.pelsavan.client.db.Peek

/**
 * Saved as JSON on every save and read back by Library.tracker. The defaults describe a disabled
 * tracker with no accepted fix.
 */
@Serializable
data class State(val enabled: Boolean = false, val lastAcceptedLocation: AcceptedLocation? = null)

/**
 * Holds only the accepted fix's Location.time, in milliseconds since the epoch.
 */
@Serializable
data class AcceptedLocation(val time: Long)

/**
 * Built by Library.tracker from the stored config and state, and cached there so each process has
 * one instance.
 */
class Tracker internal constructor(library: Library, config: Config, state: State) {
    /**
     * Replaced only by updateConfig, after it is stored. accepts and upload read it on every fix,
     * so a new server URL applies from the next upload.
     */
    var config = config
        private set
    private val mutableState = MutableStateFlow(state)
    val state: StateFlow<State> = mutableState.asStateFlow()

    private val context = library.context
    private val database = library.database
    // Fixes, uploads and the network's return are handled here one at a time, in order.
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Fixes arrive on worker, because follow passes worker as the executor.
     */
    private val locationListener = LocationListenerCompat(::onLocation)
    /**
     * Keeps follow from registering twice and lets stop unregister only what follow registered.
     */
    private var following = false
    /**
     * Kept only in memory, so the first fix after a process restart is always accepted.
     */
    private var lastAccepted: Location? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * registerDefaultNetworkCallback reports an available network right after registering. The
     * lost flag makes only a return after a loss trigger a resend.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        private var lost = false

        override fun onLost(network: Network) {
            lost = true
        }

        override fun onAvailable(network: Network) {
            if (!lost) return
            lost = false
            // Runs on worker, so this send never overlaps with the one that onLocation runs.
            worker.execute {
                Log.log("Network restored")
                send()
            }
        }
    }

    fun start() {
        // The enabled state is stored first, so a later Library.tracker resumes following even if
        // the service start below fails.
        save { it.copy(enabled = true) }
        TrackerService.ensureNotificationChannel(context)
        // startForegroundService can throw IllegalStateException when the platform forbids a
        // foreground start. The failure is only logged, and following still begins.
        try {
            ContextCompat.startForegroundService(context, Intent(context, TrackerService::class.java))
        } catch (exception: IllegalStateException) {
            Log.log("Service start blocked: $exception")
        }
        // Does nothing without ACCESS_FINE_LOCATION, so start can leave the tracker enabled but
        // idle until follow runs again.
        follow()
    }

    fun stop() {
        save { it.copy(enabled = false) }
        // unregisterNetworkCallback throws for a callback that was never registered, hence the
        // guard.
        if (following) {
            following = false
            LocationManagerCompat.removeUpdates(locationManager(), locationListener)
            connectivityManager().unregisterNetworkCallback(networkCallback)
            wakeLock?.release()
            wakeLock = null
        }
        // Stops the service even when the tracker was not following.
        context.stopService(Intent(context, TrackerService::class.java))
    }

    /**
     * Does not renew the location request, so a new accuracy takes effect only at the next follow.
     * The tracker is returned so sharedTracker can chain the call.
     */
    fun updateConfig(config: Config): Tracker {
        database.configQueries.saveConfig(Json.encodeToString(config))
        this.config = config
        return this
    }

    fun getLogs(): List<LogEntry> = database.logEntryQueries.selectAll(::LogEntry).executeAsList()

    /**
     * Requests location updates as config.location says, watches the network and holds the wake
     * lock, once, and only with the location permission.
     */
    internal fun follow() {
        if (following || !hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) return
        following = true
        // Asks for a fix every INTERVAL_MS at the configured quality.
        val request = LocationRequestCompat.Builder(INTERVAL_MS).setQuality(config.location.accuracy.quality).build()
        LocationManagerCompat.requestLocationUpdates(
            locationManager(), LocationManager.GPS_PROVIDER, request, worker, locationListener,
        )
        connectivityManager().registerDefaultNetworkCallback(networkCallback)
        // A partial wake lock keeps the CPU running with the screen off. It is acquired without a
        // timeout and is held until stop releases it.
        if (config.isWakeLockEnabled) {
            wakeLock = (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tracker:location")
                .apply { acquire() }
        }
    }

    private fun locationManager() = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private fun connectivityManager() = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Called from the caller's thread in start and stop, and from worker in onLocation.
     * Synchronizing keeps each read-modify-write paired with the JSON it stores.
     */
    @Synchronized
    private fun save(change: (State) -> State) {
        mutableState.value = change(mutableState.value)
        database.stateQueries.saveState(Json.encodeToString(mutableState.value))
    }

    /**
     * The distance check comes first, and the bearing check runs only when the fix is too close
     * and both fixes have a bearing. Example: bearings 350° and 10° give abs 340, then min(340,
     * 20) = 20, so the fix is accepted when angle is at most 20.
     */
    private fun accepts(location: Location): Boolean {
        val last = lastAccepted ?: return true
        val settings = config.location
        if (location.distanceTo(last) >= settings.distance) return true
        if (settings.angle <= 0 || !location.hasBearing() || !last.hasBearing()) return false
        val turn = abs(location.bearing - last.bearing) % 360f
        return minOf(turn, 360f - turn) >= settings.angle
    }

    /**
     * lastAccepted moves before storing, so the next fix is measured from this one. send runs
     * after the enqueue, so this position joins the queue's tail.
     */
    private fun onLocation(location: Location) {
        if (!accepts(location)) return
        lastAccepted = location
        Log.log("Location accepted ${location.latitude},${location.longitude} at ${location.time}")
        save { it.copy(lastAcceptedLocation = AcceptedLocation(location.time)) }
        // BATTERY_PROPERTY_CAPACITY gives the charge as a percentage.
        val battery = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // Missing optional readings are stored as null, so upload leaves those fields out.
        database.positionQueries.enqueue(
            latitude = location.latitude,
            longitude = location.longitude,
            accuracy = location.accuracy.takeIf { location.hasAccuracy() }?.toDouble(),
            time = location.time,
            altitude = location.altitude.takeIf { location.hasAltitude() },
            speed = location.speed.takeIf { location.hasSpeed() }?.toDouble(),
            bearing = location.bearing.takeIf { location.hasBearing() }?.toDouble(),
            battery = battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY).toLong(),
            charging = if (battery.isCharging) 1L else 0L,
        )
        send()
    }

    /**
     * Sends the queue oldest first. A position leaves it once the receiver answered it for good
     * (2xx or 4xx); otherwise sending stops until the next fix or the network's return, and the
     * position stays only when the buffer is enabled.
     */
    private fun send() {
        // Stops when the queue is empty or when a position was not delivered.
        while (true) {
            val position = database.positionQueries.peek().executeAsOneOrNull() ?: return
            val code = try {
                upload(position).also { Log.log("Upload response $it") }
            } catch (exception: IOException) {
                Log.log("Upload error: $exception")
                null
            }
            // Example: 201 and 422 both count as delivered and leave the queue. A 503, a 3xx
            // (redirects are not followed) or an IOException, which gives null, do not.
            val delivered = code != null && (code / 100 == 2 || code / 100 == 4)
            // With the buffer disabled, a failed position is removed anyway and the rest wait for
            // the next trigger.
            if (delivered || !config.isBufferEnabled) database.positionQueries.removeFirst()
            if (!delivered) return
        }
    }

    private fun upload(position: Peek): Int {
        val fields = mapOf(
            "id" to config.deviceId,
            "lat" to position.latitude,
            "lon" to position.longitude,
            "timestamp" to position.time,
            // Metres per second to knots, as the receiver expects.
            "speed" to position.speed?.times(3600.0 / 1852.0),
            "accuracy" to position.accuracy,
            "altitude" to position.altitude,
            "bearing" to position.bearing,
            "battery" to position.battery,
            "charging" to position.charging?.let { it != 0L },
        )
        // Null fields are dropped. Each value is sent as its toString, URL-encoded, so charging
        // goes out as true or false.
        val body = fields.entries
            .filter { it.value != null }
            .joinToString("&") { (key, value) -> "$key=${URLEncoder.encode(value.toString(), Charsets.UTF_8.name())}" }
            .toByteArray(Charsets.UTF_8)
        val connection = URL(config.serverUrl).openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "POST"
            // A redirect reply is not followed and counts as undelivered in send.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.doOutput = true
            // The body's length is known, so it streams without being buffered.
            connection.setFixedLengthStreamingMode(body.size)
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // Applied after Content-Type, so a configured header of the same name replaces it.
            config.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            connection.outputStream.use { it.write(body) }
            // Waits for the reply without reading its body. A timeout raises IOException, which
            // send catches.
            connection.responseCode
        } finally {
            // Runs on both success and failure, so every upload closes its connection.
            connection.disconnect()
        }
    }

    private companion object {
        /**
         * The one-second request interval used by follow.
         */
        const val INTERVAL_MS = 1_000L
    }
}
