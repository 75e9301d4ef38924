/*
 * Carries the notification's display text as a serializable value.
 */
package org.pelsavan.client

import kotlinx.serialization.Serializable

/**
 * Input without a text field decodes to the default string.
 */
@Serializable
data class NotificationConfig(
    val text: String = "Location tracking",
)
