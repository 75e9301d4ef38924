/*
 * Declares the serializable settings that Tracker reads and that updateConfig and sharedTracker
 * store as JSON. LocationConfig sets the fix filter. Accuracy supplies the LocationRequestCompat
 * quality that Tracker.follow passes into its location request.
 */
package org.pelsavan.client

import androidx.core.location.LocationRequestCompat
import kotlinx.serialization.Serializable

@Serializable
data class Config(
    val serverUrl: String,
    val deviceId: String,
    val location: LocationConfig,
    val isBufferEnabled: Boolean,
    val isWakeLockEnabled: Boolean,
    val notification: NotificationConfig = NotificationConfig(),
    val headers: Map<String, String> = emptyMap(),
)

/**
 * A fix is accepted once it lies [distance] metres from the last accepted one, or, with an [angle]
 * above 0, once its bearing turned by at least [angle] degrees.
 */
@Serializable
data class LocationConfig(
    val accuracy: Accuracy,
    val angle: Int,
    val distance: Int,
    val isFastestIntervalEnabled: Boolean,
)

/**
 * Each value carries the quality constant that Tracker.follow hands to
 * LocationRequestCompat.Builder.setQuality.
 */
enum class Accuracy(val quality: Int) {
    HIGH(LocationRequestCompat.QUALITY_HIGH_ACCURACY),
}
