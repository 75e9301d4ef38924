/*
 * Robolectric and Compose tests that drive MainActivity through its on-screen texts. Results are
 * checked through sharedTracker, Robolectric shadows, a TestReceiver and the activity's journal.
 * launch can store a tracker built from Pairing.config with a test server URL before starting the
 * activity. click finds a clickable node by exact text, scrolls to it and clicks. shows waits up
 * to 10 s for a text anywhere on screen.
 */
package ru.caltebex.gps

import android.Manifest
import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pelsavan.client.Config
import org.pelsavan.client.TestReceiver
import org.pelsavan.client.TrackerInitializer
import org.pelsavan.client.TrackerService
import org.pelsavan.client.eventually
import org.pelsavan.client.online
import org.pelsavan.client.sharedTracker
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The connection key typed or passed to Pairing.config. The pairing test expects the key to
     * end up as the tracker's serverUrl.
     */
    private val link = "https://tracking.example/gps/demo"

    private fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    private fun launch(serverUrl: String? = null): ActivityScenario<MainActivity> {
        // With no URL the activity starts unpaired, which the pairing test needs.
        serverUrl?.let { sharedTracker(Pairing.config("bus-7", link).copy(serverUrl = it)) }
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * hasClickAction keeps a label with the same words from being matched instead of its button.
     */
    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    /**
     * Matches substrings, so a status can be found within a longer line.
     */
    private fun shows(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * onActivity runs the block before it returns, so the captured list is filled when it is read.
     */
    private fun journal(scenario: ActivityScenario<MainActivity>): List<EventKind> {
        var kinds = emptyList<EventKind>()
        scenario.onActivity { kinds = it.journal.events(emptyList()).map(TrackingEvent::kind) }
        return kinds
    }

    @Test
    fun connectsAndReplacesTheConnectionForTheSameIdOnly() {
        val scenario = launch()
        rule.onNodeWithText("Идентификатор").performTextInput(" bus-7 ")
        rule.onNodeWithText("Ключ подключения").performTextInput(link)
        click("Подключить телефон")
        shows("Настройки сохранены. Отправьте пробную точку.")
        shows("Отслеживание выключено")
        assertEquals("bus-7", sharedTracker()!!.config.deviceId)

        // Replacing the connection with the same identifier is expected to keep bus-7 and take the
        // new key as serverUrl.
        click("Заменить подключение")
        rule.onNodeWithText("Ключ подключения").performTextInput("https://tracking.example/gps/next")
        click("Подключить телефон")
        shows("Устройство bus-7")
        assertEquals("https://tracking.example/gps/next", sharedTracker()!!.config.serverUrl)
        // Saving a different identifier for this phone is expected to fail and to show the message
        // asking to stop tracking and keep the former identifier.
        scenario.onActivity { assertFalse(it.save("bus-8", link)) }
        shows("Остановите отслеживание. Для этого телефона сохраните прежний идентификатор.")
    }

    @Test
    fun startsAndStopsTheTrackerService() {
        // Fine and background location plus notifications are granted, so starting tracking is
        // expected to go through.
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS)
        val scenario = launch("http://127.0.0.1:9/gps/demo")
        click("Начать отслеживание")
        shows("Остановить отслеживание")
        assertEquals(TrackerService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertTrue(sharedTracker()!!.state.value.enabled)
        click("Остановить отслеживание")
        shows("Отслеживание остановлено.")
        assertEquals(TrackerService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // The expectation puts the newest events first, so STOPPED comes before STARTED.
        assertEquals(listOf(EventKind.STOPPED, EventKind.STARTED), journal(scenario).take(2))
    }

    @Test
    fun checksDeliveryWithOneFix() = TestReceiver { 201 to "" }.use { receiver ->
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        // Without the internet capability the delivery check would not see a usable network.
        online(app)
        val scenario = launch(receiver.url)
        click("Проверить передачу")
        // Lets the probe register its location request before the fix arrives.
        rule.waitForIdle()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 59.9
                longitude = 30.3
                time = System.currentTimeMillis()
                speed = 5f
            },
        )
        shows(EventKind.FRESH_CONFIRMED.label)
        val request = receiver.requests.poll(10, SECONDS)!!
        // The probe is expected to mark its upload with the alarm field and the acknowledgement
        // header.
        assertEquals("sps_position_probe", request.form["alarm"])
        assertEquals("fresh-receipt-v1", request.headers.getFirst("X-SPS-Phone-Ack"))
        assertTrue(EventKind.FRESH_CONFIRMED in journal(scenario))

        // With GPS disabled, a second check is expected to report NO_FIX.
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        click("Проверить передачу")
        shows(EventKind.NO_FIX.label)
    }

    @Test
    fun deliveryStatusShowsTheReceiversReceipt() {
        // now is read for each request, so the receipt always looks fresh. The observed time is
        // one second before the received time.
        val receipt = { _: TestReceiver.Request ->
            val now = System.currentTimeMillis()
            200 to """{"received_at_ms":$now,"observed_at_ms":${now - 1_000},"result":"forwarded"}"""
        }
        TestReceiver(receipt).use { receiver ->
            grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS)
            online(app)
            // Reports TrackerService as a running foreground service, which the activity is
            // expected to check.
            shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(
                ActivityManager.RunningServiceInfo().apply {
                    service = ComponentName(app, TrackerService::class.java)
                    foreground = true
                },
            ))
            val scenario = launch(receiver.url)
            click("Начать отслеживание")
            shows("Передача подтверждена")
            shows("Последнее подтверждение приёмника")
            val request = receiver.requests.poll(10, SECONDS)!!
            // The upload is expected to carry the receipt-status and phone-id headers.
            assertEquals("v1", request.headers.getFirst("X-SPS-Phone-Receipt-Status"))
            assertEquals("bus-7", request.headers.getFirst("X-SPS-Phone-Id"))
            assertTrue(EventKind.FRESH_CONFIRMED in journal(scenario))
        }
    }

    @Test
    fun journalShowsEmptyStateAndGoesBack() {
        launch("http://127.0.0.1:9/gps/demo")
        click("Журнал передачи")
        // Expects the empty-journal text, then the return to the tracking screen.
        shows("Событий пока нет.")
        click("Назад к трекингу")
        shows("Настройки трекера")
    }

    @Test
    fun phoneNameIsTrimmedAndKept() {
        val scenario = launch("http://127.0.0.1:9/gps/demo")
        click("Задать название")
        // Spaces around the name are expected to be trimmed, and the trimmed name must survive
        // recreate.
        rule.onNodeWithText("Название телефона").performTextInput("  Автобус 7  ")
        click("Сохранить")
        scenario.recreate()
        rule.onNodeWithText("Автобус 7").assertExists()
    }

    @Test
    fun trackerSettingsOpenThisAppsDetails() {
        launch("http://127.0.0.1:9/gps/demo")
        click("Настройки трекера")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        // The settings button is expected to open this app's details page in system settings.
        assertEquals("package:${app.packageName}", intent.dataString)
    }

    @Test
    fun relaunchFindsTheStoredTrackerAndResumesIt() {
        grant(Manifest.permission.POST_NOTIFICATIONS)
        // The extra header and the notification text "old" make it visible whether the resumed
        // tracker keeps the stored config.
        val stored = Pairing.config("bus-7", link).let { it.copy(headers = mapOf("X-Old" to "1"), notification = it.notification.copy(text = "old")) }
        // Location is not granted yet, so start stores the tracker as enabled but follow registers
        // nothing.
        sharedTracker(stored).start()
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        // A new Library has no cached tracker, so the next sharedTracker reads the database and,
        // since the tracker is enabled, calls follow.
        TrackerInitializer().create(app)
        launch()
        shows("Остановить отслеживание")
        val config: Config = sharedTracker()!!.config
        // The resumed config is expected to equal the stored one after Pairing.withQueueDelivery.
        assertEquals(Pairing.withQueueDelivery(stored), config)
        // Exactly one listener shows that follow ran once after the relaunch.
        assertEquals(1, shadowOf(app.getSystemService(LocationManager::class.java)).getLocationUpdateListeners().size)
        val service = Robolectric.buildService(TrackerService::class.java, Intent()).create().startCommand(0, 1).get()
        eventually {
            NotificationCompat.getContentText(shadowOf(service).lastForegroundNotification) == config.notification.text
        }
        // A user may deny notifications later; the restarted service still has to enter the foreground.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A second start, with a new start id, after notifications were denied.
        val restarted = Robolectric.buildService(TrackerService::class.java, Intent()).create().startCommand(0, 2).get()
        eventually {
            shadowOf(restarted).lastForegroundNotification?.let(NotificationCompat::getContentText) == config.notification.text
        }
    }
}
