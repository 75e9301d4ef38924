/*
 * Renders the tracker screen as one of three views: a journal of transmission events, a form that
 * pairs the phone using an identifier and connection key, or the main view with start/stop, a test
 * send and connection status. The composable keeps only local view flags and text drafts, and
 * every real change goes out through the callbacks. DeliveryStatus picks one status line and
 * colour from the derived service state and TrackerDisplay, and timeLabel formats every
 * epoch-millisecond time shown.
 */
package ru.caltebex.gps

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The journal flag is checked before the setup condition, so an open journal hides even the
 * pairing form when no device is set.
 */
@Composable
fun TrackerPage(
    device: String?, active: Boolean, display: TrackerDisplay, probeResult: TrackingEvent?, phoneName: String,
    onName: (String) -> Unit, busy: Boolean, notice: String, onSave: (String, String) -> Boolean, onStart: () -> Unit,
    onStop: () -> Unit, onSend: () -> Unit, openSettings: () -> Unit
) {
    // forceSetup reopens the pairing form for a device that is already paired; it is cleared only
    // by a successful save or by Отмена.
    var showJournal by remember { mutableStateOf(false) };var forceSetup by remember { mutableStateOf(false) }
    var editingName by remember { mutableStateOf(false) }
    // Keyed on phoneName, so when the caller passes a new name the draft is recreated from it and
    // unsaved edits are dropped.
    var phoneDraft by remember(phoneName) { mutableStateOf(phoneName) }
    // A null device starts the identifier draft empty; a paired device prefills it with the
    // current identifier.
    var deviceDraft by remember(device) { mutableStateOf(device ?: "") }
    var password by remember { mutableStateOf("") }
    // Derived once per composition and shared by the heading, the hint text and DeliveryStatus, so
    // all three agree.
    val state = display.serviceState(active)
    GpsPage {
        GpsBrand("Трекер")
        Text("Моя геопозиция", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        if (showJournal) {
            TextButton(onClick = { showJournal = false }) { Text("Назад к трекингу") };Text("Журнал передачи", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            if (display.events.isEmpty()) Text("Событий пока нет.")
            // Events appear in the order the list holds them; the measurement line shows only when
            // measuredAt is non-null.
            display.events.forEach { event -> GpsCard { Text(timeLabel(event.time), style = MaterialTheme.typography.labelMedium);Text(event.kind.label);event.measuredAt?.let { Text("Замер ${timeLabel(it)}") } } }
        } else if (device == null || forceSetup) {
            GpsCard {
                Text("Подключить телефон", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                Text("Введите идентификатор и ссылку, которые выдал администратор.")
                // The identifier can be edited only when nothing is paired; when replacing a
                // connection it stays locked to the current device, so only the key changes.
                OutlinedTextField(value = deviceDraft, onValueChange = { deviceDraft = it }, modifier = Modifier.fillMaxWidth(), enabled = !busy && device == null, label = { Text("Идентификатор") }, singleLine = true)
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    label = { Text("Ключ подключения") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true
                )
                // onSave reports success; only then are the key and the form flag cleared, and on
                // false both fields keep their values for another try.
                Button(
                    onClick = {
                        if (onSave(deviceDraft, password)) {
                            password = ""
                            forceSetup = false
                        }
                    }, modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp), enabled = !busy && deviceDraft.isNotBlank() && password.isNotBlank()
                ) { Text("Подключить телефон") }
                // Only replacement mode offers a way out; on first setup device is null, so the
                // form stays until a save succeeds.
                if (forceSetup) TextButton(onClick = { password = "";forceSetup = false }) { Text("Отмена") }
            }
        } else {
            GpsCard {
                Text(
                    when (state) {
                        TrackingServiceState.STOPPED -> "Отслеживание выключено"
                        TrackingServiceState.STARTING -> "Запускаем отслеживание…"
                        TrackingServiceState.RUNNING -> "Отслеживание включено"
                        TrackingServiceState.FAILED -> "Не удалось запустить отслеживание"
                    }, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold
                )
                when (state) {
                    TrackingServiceState.STOPPED -> Text("Включите передачу на время смены.")
                    TrackingServiceState.RUNNING -> Text("Точки без интернета остаются в телефоне и отправляются после подключения.")
                    else -> {}
                }
                // Action and label follow active rather than the derived state, so they can differ
                // from the heading above.
                Button(
                    onClick = if (active) onStop else onStart, modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp), enabled = !busy
                ) { Text(if (active) "Остановить отслеживание" else "Начать отслеживание") }
                OutlinedButton(
                    onClick = onSend, modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp), enabled = !busy
                ) { Text("Проверить передачу") }
                // A null probe result hides this block; measuredAt may be null, in which case only
                // the kind label is shown.
                probeResult?.let { event ->
                    // A fresh confirmation is re-graded by the age of its measurement
                    Text((if (event.kind == EventKind.FRESH_CONFIRMED) confirmationKind(display.now, event.measuredAt) else event.kind).label, fontWeight = FontWeight.SemiBold)
                    event.measuredAt?.let { Text("Время пробного замера ${timeLabel(it)}") }
                }
            }
            GpsCard {
                Text("Подключение", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                DeliveryStatus(state, display)
                Text("Устройство $device")
                if (editingName) {
                    // take(60) cuts typed or pasted input to 60 characters before it reaches the
                    // draft.
                    OutlinedTextField(phoneDraft, { phoneDraft = it.take(60) }, modifier = Modifier.fillMaxWidth(), label = { Text("Название телефона") }, singleLine = true)
                    Text("Название видно только на этом телефоне.")
                    // The draft is passed to onName as entered; what is then shown comes from the
                    // phoneName the caller supplies.
                    TextButton(onClick = { onName(phoneDraft);editingName = false }) { Text("Сохранить") }
                    TextButton(onClick = { phoneDraft = phoneName;editingName = false }) { Text("Отменить") }
                } else {
                    // A blank name shows no line at all rather than an empty one.
                    phoneName.ifBlank { null }?.let { Text(it) }
                    TextButton(onClick = { editingName = true }) { Text("Задать название") }
                }
                // Hidden while tracking is active, so the pairing cannot be replaced during
                // transmission.
                if (!active) TextButton(onClick = { forceSetup = true }, enabled = !busy) { Text("Заменить подключение") }
            }
            TextButton(onClick = { showJournal = true }) { Text("Журнал передачи") }
            TextButton(onClick = openSettings) { Text("Настройки трекера") }
        }
        // Shown below whichever view is open, the journal and the setup form included.
        if (notice.isNotEmpty()) Text(notice, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * The branches are checked top to bottom and the first match wins; for example, without fine
 * location the permission message appears even when the state is FAILED, and a STOPPED service
 * shows the stopped line even if background permission is missing.
 */
@Composable
private fun DeliveryStatus(state: TrackingServiceState, display: TrackerDisplay) {
    val latest = display.latestDelivery
    val neutral = Color(0xFF835000)
    val (text, color) = when {
        !display.fineLocation -> "Нужно разрешение на точную геопозицию" to neutral
        // A FAILED state with no recorded failure falls back to the SERVICE_NOT_RUNNING label.
        state == TrackingServiceState.FAILED -> (display.serviceFailure?.kind ?: EventKind.SERVICE_NOT_RUNNING).label to MaterialTheme.colorScheme.error
        state == TrackingServiceState.STOPPED -> "Фоновая передача выключена" to MaterialTheme.colorScheme.onSurfaceVariant
        state == TrackingServiceState.STARTING -> "Ожидаем запуска фоновой службы" to neutral
        !display.backgroundLocation -> "Разрешите геопозицию в фоновом режиме" to neutral
        !display.connected -> "Нет сети. Трекер сохраняет замеры для отправки" to neutral
        latest == null -> "Ожидаем первый подтверждённый замер" to neutral
        // A FRESH_CONFIRMED delivery whose measurement does not pass freshMeasurement falls
        // through to the final branch and shows the wait-for-fresh message.
        latest.kind == EventKind.FRESH_CONFIRMED && freshMeasurement(display.now, latest.measuredAt) ->
            "Передача подтверждена" to Color(0xFF176340)
        latest.kind in setOf(
            EventKind.PAIR_REJECTED, EventKind.DELIVERY_FAILED, EventKind.INCOMPLETE
        ) -> latest.kind.label to MaterialTheme.colorScheme.error
        latest.kind == EventKind.SKIPPED -> latest.kind.label to neutral
        else -> "Ожидаем свежий подтверждённый замер" to neutral
    }
    Text(text, color = color, fontWeight = FontWeight.SemiBold)
    // These time lines are drawn whatever status branch was chosen, each only when its value is
    // non-null.
    display.measuredAt?.let { Text("Последний замер на телефоне ${timeLabel(it)}") }
    display.latestConfirmation?.let { confirmation ->
        Text("Последнее подтверждение приёмника ${timeLabel(confirmation.time)}")
        confirmation.measuredAt?.let { Text("Время подтверждённого замера ${timeLabel(it)}") }
    }
}
/**
 * Day, month and four-digit year, then a 24-hour clock with seconds; the Russian locale is set
 * explicitly rather than taken from the device.
 */
private val uploadTime =
    DateTimeFormatter.ofPattern("dd.MM.yyyy · HH:mm:ss", Locale.forLanguageTag("ru-RU"))
/**
 * Converts epoch milliseconds in the device's current time zone, so the same stored time prints
 * differently after a zone change.
 */
private fun timeLabel(time: Long) = Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).format(uploadTime)
