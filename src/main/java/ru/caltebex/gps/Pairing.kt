/*
 * Builds the tracking client configuration from a device identifier and a pairing link, and throws
 * IllegalArgumentException with a user-facing message when either fails validation. Each config it
 * produces carries the same fixed notification and queue headers. withQueueDelivery puts that
 * notification and those headers onto an existing config.
 */
package ru.caltebex.gps

import java.net.URI

import org.pelsavan.client.Accuracy
import org.pelsavan.client.Config
import org.pelsavan.client.LocationConfig
import org.pelsavan.client.NotificationConfig

object Pairing {
    private val queueHeaders = mapOf(
        "X-SPS-Phone-Queue" to "1",
        "X-SPS-Phone-Ack" to "fresh-receipt-v1",
    )

    private val notification = NotificationConfig(
        text = "Busstop собирает координаты",
    )

    private val deviceId = Regex("[A-Za-z0-9_.:-]{1,128}")
    private val gpsPath = Regex("/gps/[A-Za-z0-9_-]+")

    fun config(
        id: String,
        address: String,
    ): Config {
        // The id is trimmed before matching, and the trimmed form is what gets stored, so " abc "
        // passes and is saved as "abc"; it must be 1–128 letters, digits or _ . : - characters.
        if (!deviceId.matches(id.trim())) {
            throw IllegalArgumentException("Проверьте идентификатор устройства.")
        }

        val expectedOrigin = URI.create("https://tracking.example")
        // A link that cannot be parsed becomes null here instead of throwing, so it gets the same
        // rejection as a link on the wrong origin.
        val url = runCatching { URI.create(address.trim()) }.getOrNull()
        // Only a plain link on the expected origin with a /gps/<token> path is accepted
        val validUrl = url != null &&
            url.scheme == expectedOrigin.scheme &&
            url.rawAuthority == expectedOrigin.rawAuthority &&
            url.userInfo == null &&
            url.rawQuery == null &&
            url.rawFragment == null &&
            url.rawPath.matches(gpsPath)
        if (!validUrl) {
            throw IllegalArgumentException("Вставьте полную ссылку подключения, которую выдал администратор Busstop.")
        }

        // The non-null assertion cannot fail, because a null url makes validUrl false and throws
        // above.
        return Config(
            serverUrl = url!!.toASCIIString(),
            deviceId = id.trim(),
            location = LocationConfig(
                accuracy = Accuracy.HIGH,
                angle = 0,
                distance = 10,
                isFastestIntervalEnabled = false,
            ),
            isBufferEnabled = true,
            isWakeLockEnabled = true,
            notification = notification,
            headers = queueHeaders,
        )
    }

    /**
     * With map plus, entries on the right win: same-named headers are replaced by the queue
     * values, and all other existing headers are kept.
     */
    fun withQueueDelivery(config: Config): Config = config.copy(
        notification = notification,
        headers = config.headers + queueHeaders,
    )

    const val probeAlarm = "sps_position_probe"
}
