/*
 * Shows a modal dialog for editing a calendar event. The event's fields are copied into local
 * Compose state, and the user edits the text fields, the start and end times and the room
 * selection. Confirming passes a copy of the event with the edited values to onSave. The caller
 * handles persistence and reports back through saving and error. While saving is true, inputs are
 * disabled, the date buttons are hidden, outside dismissal is ignored and a progress bar appears.
 */
package com.garvetor.android.ui.screens.calendar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.firebase.Timestamp
import com.garvetor.android.data.model.CalendarEvent
import com.garvetor.android.data.model.ChurchRoom
import com.garvetor.android.ui.components.DateTimeButton

@Composable
fun CalendarEventEditDialog(
    event: CalendarEvent,
    saving: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onSave: (CalendarEvent) -> Unit,
    rooms: List<ChurchRoom> = emptyList(),
    canReserveRooms: Boolean = false,
) {
    // Every remembered edit buffer is keyed on event.id, so opening a different event resets them,
    // while edits survive recomposition for the same event. Duplicate room ids are dropped up
    // front so each id appears at most once in the selection.
    val selectedRooms = remember(event.id) { mutableStateListOf<String>().apply { addAll((event.roomIds ?: emptyList()).distinct()) } }
    var title by remember(event.id) { mutableStateOf(event.title) }
    var description by remember(event.id) { mutableStateOf(event.description) }
    var location by remember(event.id) { mutableStateOf(event.location ?: "") }
    // A missing start or end falls back to the current time when the dialog first composes for
    // this event.
    var startDate by remember(event.id) { mutableStateOf(event.startDate ?: Timestamp.now()) }
    var endDate by remember(event.id) { mutableStateOf(event.endDate ?: Timestamp.now()) }
    // Back presses and outside taps go through this wrapper, which does nothing while saving. It
    // is re-remembered whenever saving or onDismiss changes, so it never checks a stale flag.
    val dismiss = remember(saving, onDismiss) {
        {
            if (!saving) {
                onDismiss()
            }
        }
    }
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text("Event bearbeiten") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.verticalScroll(rememberScrollState()),
            ) {
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    enabled = !saving,
                    label = { Text("Titel") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it },
                    enabled = !saving,
                    label = { Text("Beschreibung") },
                )
                OutlinedTextField(
                    value = location,
                    onValueChange = { location = it },
                    enabled = !saving,
                    label = { Text("Ort") },
                )
                // The date buttons are removed from the layout during saving rather than disabled,
                // so the column shrinks while the progress bar shows.
                if (!saving) {
                    DateTimeButton(label = "Beginn", value = startDate, onValueChange = { startDate = it })
                    DateTimeButton(label = "Ende", value = endDate, onValueChange = { endDate = it })
                }
                Text("Räume für Reservierung", style = MaterialTheme.typography.titleSmall)
                rooms.forEach { room ->
                    Row(verticalAlignment = Alignment.Top) {
                        // Adding only when absent and removing every match keeps the selection
                        // free of duplicates. When canReserveRooms is false, every checkbox is
                        // disabled, but rooms already on the event still show as checked and are
                        // saved unchanged.
                        Checkbox(
                            checked = selectedRooms.contains(room.id),
                            onCheckedChange = { checked ->
                                if (checked && !selectedRooms.contains(room.id)) selectedRooms.add(room.id)
                                if (!checked) selectedRooms.removeAll { it == room.id }
                            },
                            enabled = !saving && canReserveRooms,
                        )
                        Text(room.name)
                    }
                }
                // Any error from the caller is shown inside the dialog, so the user can correct
                // the input and retry without losing edits.
                if (error != null) {
                    Text(error, color = MaterialTheme.colorScheme.error)
                }
                if (saving) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onSave(
                        event.copy(
                            title = title.trim(),
                            description = description,
                            startDate = startDate,
                            endDate = endDate,
                            location = location,
                            roomIds = selectedRooms.toList(),
                        ),
                    )
                },
                enabled = !saving && title.isNotBlank() && endDate > startDate,
            ) {
                // Save is enabled only when not saving, the title is not blank and the end is
                // strictly after the start. Only the title is trimmed; description and location
                // are saved as typed, and the room selection is copied into a plain list.
                Text("Speichern")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !saving) { Text("Abbrechen") }
        },
    )
}
