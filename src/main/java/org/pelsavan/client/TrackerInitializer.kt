/*
 * androidx.startup calls TrackerInitializer, which sets the process-wide library. Library opens
 * the SQLDelight database and builds one Tracker lazily from the stored config and state.
 * sharedTracker() returns that tracker, or null while no config is stored. sharedTracker(config)
 * either updates the existing tracker or stores the config first so that Library.tracker can build
 * one.
 */
package org.pelsavan.client

import android.content.Context
import androidx.startup.Initializer
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.pelsavan.client.db.TrackerDatabase

/**
 * Set once per process by TrackerInitializer.create; every access before that throws.
 */
internal lateinit var library: Library

// Registered in the manifest, so androidx.startup hands the library the application context at start.
class TrackerInitializer : Initializer<Unit> {
    override fun create(context: Context) {
        // The application context is kept because the tracker outlives any activity.
        library = Library(context.applicationContext)
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
}

internal class Library(val context: Context) {
    val database = TrackerDatabase(AndroidSqliteDriver(TrackerDatabase.Schema, context, "tracker.db"))
    private var tracker: Tracker? = null

    /**
     * The stored tracker, built once per process; an enabled one takes up its location updates
     * again.
     */
    @Synchronized
    fun tracker(): Tracker? {
        tracker?.let { return it }
        // Without a stored config there is nothing to build, and the cache stays empty.
        val config = database.configQueries.selectConfig().executeAsOneOrNull() ?: return null
        val state = database.stateQueries.selectState().executeAsOneOrNull()
        val found = Tracker(
            this,
            Json.decodeFromString<Config>(config),
            state?.let { Json.decodeFromString<State>(it) } ?: State(),
        )
        tracker = found
        // Resumes location updates only for a tracker stored as enabled.
        if (found.state.value.enabled) found.follow()
        return found
    }
}

fun sharedTracker(): Tracker? = library.tracker()

/**
 * Holding the Library lock keeps two callers from both storing a first config and racing to build
 * the tracker.
 */
fun sharedTracker(config: Config): Tracker = synchronized(library) {
    sharedTracker()?.updateConfig(config) ?: run {
        library.database.configQueries.saveConfig(Json.encodeToString(config))
        // The config was just stored, so tracker() finds it and cannot return null here.
        sharedTracker()!!
    }
}
