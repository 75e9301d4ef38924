/*
 * Asks the configured server, with an empty POST carrying the device id, for the status of that
 * device's latest receipt, and turns the small JSON reply into a TrackingEvent. A non-200 reply,
 * an oversized body, an IO or JSON failure, or an unknown result all give null. Once opened, the
 * connection is disconnected on every path.
 */
package ru.caltebex.gps

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI

import org.json.JSONException
import org.json.JSONObject
import org.pelsavan.client.Config

fun latestPhoneReceipt(config: Config): TrackingEvent? {
    val connection = (URI.create(config.serverUrl).toURL().openConnection() as HttpURLConnection)
    return try {
        connection.requestMethod = "POST"
        // With redirects not followed, a 3xx reply counts as non-200 and gives null.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 2_000
        connection.readTimeout = 2_000
        connection.useCaches = false
        connection.setRequestProperty("X-SPS-Phone-Id", config.deviceId)
        connection.setRequestProperty("X-SPS-Phone-Receipt-Status", "v1")
        connection.doOutput = true
        // A zero fixed length, followed by closing the output stream, sends the request with an
        // empty body.
        connection.setFixedLengthStreamingMode(0)
        connection.outputStream.close()

        if (connection.responseCode != 200) return null
        // One byte beyond the 1024-byte limit is read to detect oversized responses
        val payload = ByteArray(1025)
        var length = 0
        connection.inputStream.use { stream ->
            while (length < payload.size) {
                val count = stream.read(payload, length, payload.size - length)
                if (count < 0) break
                length += count
            }
        }
        // A body of exactly 1024 bytes still passes; only a filled 1025th byte rejects it.
        if (length > 1024) return null
        val json = JSONObject(String(payload, 0, length, Charsets.UTF_8))
        // A missing received_at_ms throws JSONException and so gives null.
        val receivedAt = json.getLong("received_at_ms")
        // A missing, zero or negative observed_at_ms becomes null.
        val observedAt = json.optLong("observed_at_ms").takeIf { it > 0L }
        // The return in the else branch exits the whole function, so an unrecognised result gives
        // null instead of an event.
        val kind = when (json.getString("result")) {
            "invalid_measurement" -> EventKind.INCOMPLETE
            "no_speed" -> EventKind.SKIPPED
            "upstream_error" -> EventKind.DELIVERY_FAILED
            "forwarded" -> confirmationKind(System.currentTimeMillis(), observedAt)
            else -> return null
        }
        TrackingEvent(receivedAt, kind, observedAt)
    } catch (_: IOException) {
        null
    } catch (_: JSONException) {
        null
    } finally {
        connection.disconnect()
    }
}
