/*
 * Appends timestamped messages to the LogEntry table and trims it after each insert. Also wraps
 * the granted-permission check that Tracker.follow uses.
 */
package org.pelsavan.client

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

data class LogEntry(val time: Long, val message: String)

object Log {
    // Only the newest rows stay, so the table stays bounded.
    private const val KEEP = 500L

    fun log(message: String) {
        // Goes through the process-wide library, so a call made before TrackerInitializer ran
        // fails on the unset lateinit.
        val queries = library.database.logEntryQueries
        queries.insert(System.currentTimeMillis(), message)
        queries.trim(KEEP)
    }
}

internal fun hasPermission(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
