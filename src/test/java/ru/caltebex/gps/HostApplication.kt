/*
 * Clears androidx.startup's cached instance by reflection, then starts its InitializationProvider,
 * so TrackerInitializer sets library for each test.
 */
package ru.caltebex.gps

import android.app.Application
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric

/**
 * Android starts the manifest's content providers with the process, and with them androidx.startup's
 * initializers; Robolectric leaves that out, so this host application does it. Each test is a new
 * process, so androidx.startup's process-wide instance starts unset as well.
 */
class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Without the reset, a static instance left from a previous test would keep the
        // initializers from running.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
    }
}
