/*
 * Hosts the tracking screen: it loads or creates the shared tracker, shows its status, and lets
 * the user save a pairing, start or stop tracking, and send a probe point. Every button routes
 * through runAction, which shows a busy state and turns failures into a notice. attach swaps the
 * current tracker and, while the screen is started, mirrors its enabled flag and calls
 * refreshDisplay every three seconds. Preferences hold the phone name and a delivery epoch that
 * both the save and start paths reset. Starting requires fine location first, then notifications
 * on Android 13+, then background location on Android 10+.
 */
package ru.caltebex.gps

import android.Manifest
import android.app.ActivityManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.pelsavan.client.Tracker
import org.pelsavan.client.TrackerService
import org.pelsavan.client.sharedTracker

class MainActivity : ComponentActivity() {
    private var phoneName by mutableStateOf("")

    /**
     * Readable within the module, but only attach assigns it, so every tracker swap also replaces
     * the observation job.
     */
    internal var tracker by mutableStateOf<Tracker?>(null)
        private set
    private var active by mutableStateOf(false)
    private var trackerDisplay by mutableStateOf(TrackerDisplay())
    private var probeResult by mutableStateOf<TrackingEvent?>(null)
    /**
     * The loop from the last attach call, cancelled before a new one starts so that two trackers
     * are never polled at once.
     */
    private var observation: Job? = null
    private val preferences by lazy { getSharedPreferences("tracker_display", MODE_PRIVATE) }
    internal val journal by lazy { TrackerJournal(preferences) }
    private var notice by mutableStateOf("")
    /**
     * Starts true so the controls stay disabled until the startup action in onCreate finishes.
     */
    private var busy by mutableStateOf(true)
    /**
     * Action to resume once the location dialog returns; it is cleared before running so that a
     * later grant cannot replay it.
     */
    private var afterPermissions: (() -> Unit)? = null
    /**
     * Each refresh claims the next value. If refresh A takes 1 and refresh B takes 2 while A waits
     * on IO, then A sees 1 != 2 and discards its results.
     */
    private var refreshRevision = 0L

    private val grantForeground = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        val action = afterPermissions
        afterPermissions = null
        // Coarse location alone is not enough; the stored action needs fine location.
        if (has(Manifest.permission.ACCESS_FINE_LOCATION)) action?.invoke()
        else notice = "Разрешите точную геопозицию для отправки координат."
    }

    private val grantNotifications = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        // On a grant, start() runs again and checks background location next.
        if (it) start() else notice = "Разрешите уведомления, чтобы видеть, когда GPS включён."
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        phoneName = preferences.getString("phone_name", "").orEmpty()
        runAction {
            val installed = sharedTracker()?.let { existing ->
                val upgraded = Pairing.withQueueDelivery(existing.config)
                // updateConfig is called only when the upgraded config actually differs.
                if (upgraded == existing.config) existing else existing.updateConfig(upgraded)
            }
            attach(installed)
        }
        setContent {
            TrackerPage(
                device = tracker?.config?.deviceId,
                active = active,
                display = trackerDisplay,
                probeResult = probeResult,
                phoneName = phoneName,
                onName = ::renamePhone,
                busy = busy,
                notice = notice,
                onSave = ::save,
                onStart = { withLocation(::start) },
                onStop = {
                    runAction {
                        tracker?.stop()
                        journal.append(TrackingEvent.now(EventKind.STOPPED))
                        notice = "Отслеживание остановлено."
                        refreshDisplay()
                    }
                },
                onSend = { withLocation(::send) },
                openSettings = ::openSettings,
            )
        }
    }

    /**
     * Rethrowing cancellation lets lifecycleScope shut down without showing the failure notice;
     * finally clears busy in both cases.
     */
    private fun runAction(action: suspend () -> Unit) {
        busy = true
        lifecycleScope.launch {
            try {
                action()
            } catch (failure: CancellationException) {
                throw failure
            } catch (error: Exception) {
                notice = "Действие не выполнено. Повторите попытку."
            } finally {
                busy = false
            }
        }
    }

    private fun attach(installed: Tracker?) {
        observation?.cancel()
        tracker = installed
        // Seeds active from the current state value so the UI is right before the collector's
        // first emission.
        active = installed?.state?.value?.enabled == true
        if (installed == null) {
            return
        }
        observation = lifecycleScope.launch {
            // The block is cancelled when the screen drops below STARTED and restarts on return,
            // so polling stops in the background.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Collecting in a child coroutine keeps the state mirror running alongside the
                // endless polling loop.
                launch { installed.state.collect { active = it.enabled } }
                while (true) {
                    refreshDisplay()
                    delay(3_000)
                }
            }
        }
    }

    internal suspend fun refreshDisplay() {
        val installed = tracker ?: return
        val revision = refreshRevision + 1
        refreshRevision = revision
        val networkAvailable = hasDeliveryNetwork()
        val deliveryEpoch = preferences.getLong("delivery_epoch", 0L)
        // The receipt is queried only when a network exists and tracking is enabled; otherwise no
        // receipt is recorded.
        val confirmedReceipt = if (networkAvailable && installed.state.value.enabled) {
            withContext(Dispatchers.IO) { latestPhoneReceipt(installed.config) }
        } else {
            null
        }
        val queuedMarkers = withContext(Dispatchers.IO) { installed.getLogs() }
        // A newer refresh or another tracker has taken over meanwhile.
        if (tracker != installed || refreshRevision != revision) return
        confirmedReceipt?.let { receipt ->
            if (receipt.time >= deliveryEpoch) journal.recordReceipt(receipt)
        }
        val latest = installed.state.value.lastAcceptedLocation
        trackerDisplay = TrackerDisplay(
            connected = networkAvailable,
            fineLocation = has(Manifest.permission.ACCESS_FINE_LOCATION),
            backgroundLocation = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                has(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
            measuredAt = latest?.time,
            serviceForeground = trackerServiceForeground(),
            events = journal.events(queuedMarkers),
            epoch = deliveryEpoch,
        )
        // A FAILED state with no serviceFailure adds a SERVICE_NOT_RUNNING event, and the event
        // list is rebuilt to include it.
        if (
            trackerDisplay.serviceState(installed.state.value.enabled) == TrackingServiceState.FAILED &&
            trackerDisplay.serviceFailure == null
        ) {
            journal.append(TrackingEvent(trackerDisplay.now, EventKind.SERVICE_NOT_RUNNING))
            trackerDisplay = trackerDisplay.copy(events = journal.events(queuedMarkers))
        }
    }

    /**
     * True only when a TrackerService entry reports foreground; a missing ActivityManager yields
     * false.
     */
    private fun trackerServiceForeground(): Boolean =
        getSystemService(ActivityManager::class.java)
            ?.getRunningServices(Int.MAX_VALUE)
            ?.any { service ->
                service.service.className == TrackerService::class.java.name && service.foreground
            } == true

    /**
     * Marks the start of a new delivery window, which filters receipts in refreshDisplay, and
     * clears the previous probe result.
     */
    private fun beginDeliveryWindow() {
        val now = System.currentTimeMillis()
        preferences.edit().putLong("delivery_epoch", now).apply()
        trackerDisplay = trackerDisplay.copy(epoch = now)
        probeResult = null
    }

    internal fun renamePhone(value: String) {
        // Input is trimmed and capped, so a 70-character name is stored as its first 60
        // characters.
        phoneName = value.trim().take(60)
        preferences.edit().putString("phone_name", phoneName).apply()
    }

    /**
     * A false result means invalid input or a conflict. A true result means the change was queued,
     * not that it completed.
     */
    internal fun save(id: String, address: String): Boolean {
        val config = try {
            Pairing.config(id, address)
        } catch (error: IllegalArgumentException) {
            notice = error.message.orEmpty()
            return false
        }
        val installed = tracker
        // The change is refused while tracking is active, or when it would change the device ID of
        // an existing tracker.
        if (installed != null && (active || installed.config.deviceId != config.deviceId)) {
            notice = "Остановите отслеживание. Для этого телефона сохраните прежний идентификатор."
            return false
        }
        runAction {
            beginDeliveryWindow()
            // The existing tracker is reconfigured in place; a new shared tracker is made only
            // when none exists.
            attach(installed?.updateConfig(config) ?: sharedTracker(config))
            notice = "Настройки сохранены. Отправьте пробную точку."
        }
        return true
    }

    private fun has(permission: String): Boolean = checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    private fun withLocation(action: () -> Unit) {
        if (has(Manifest.permission.ACCESS_FINE_LOCATION)) {
            action()
        } else {
            afterPermissions = action
            // Coarse and fine location are requested together; the callback checks only fine.
            grantForeground.launch(
                arrayOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                ),
            )
        }
    }

    internal fun start() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !has(Manifest.permission.POST_NOTIFICATIONS)) {
            grantNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !has(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            // Background location is not requested here; the user is only told to allow it in
            // settings.
            notice = "Для работы с заблокированным экраном выберите «Разрешать всегда» в настройках геопозиции."
            return
        }
        runAction {
            beginDeliveryWindow()
            tracker?.start()
            journal.append(TrackingEvent.now(EventKind.STARTED))
            notice = ""
            refreshDisplay()
        }
    }

    internal fun send() {
        runAction {
            // Without a tracker, the action ends silently.
            val config = tracker?.config ?: return@runAction
            notice = ""
            // The callback stores the result for display and in the journal before the refresh
            // runs.
            PositionProbe(this).send(config) { result ->
                probeResult = result
                journal.append(result)
            }
            refreshDisplay()
        }
    }

    internal fun openSettings() {
        // Opens this app's system details page, where the user can grant permissions.
        startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null),
            ),
        )
    }
}
