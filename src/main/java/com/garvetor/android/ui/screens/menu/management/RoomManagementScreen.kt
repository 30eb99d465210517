/*
 * Compose screen for listing, adding, editing and deleting a church's rooms through
 * CalendarViewModel. RoomManagementScreen collects the room list, the working flag and the error
 * from the view model, and keeps two pieces of local state: whether the dialog is open and which
 * room is being edited. AddRoomDialog serves both adding (when editing is null) and editing. Each
 * row sends a delete through its own confirmation dialog before deleteRoom is called with the
 * churchId. Saving passes the built room to saveRoom, whose callback closes the dialog and clears
 * editing.
 */
package com.garvetor.android.ui.screens.menu.management

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MeetingRoom
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garvetor.android.data.model.ChurchRoom
import com.garvetor.android.ui.components.AppEmptyState
import com.garvetor.android.ui.screens.calendar.CalendarViewModel

/**
 * Shows the view model's rooms as emitted, with no filtering by churchId here; churchId is only
 * forwarded to deleteRoom and saveRoom.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RoomManagementScreen(
    churchId: String,
    onBackClick: () -> Unit,
    viewModel: CalendarViewModel = viewModel()
) {
    val rooms by viewModel.rooms.collectAsState()
    var showAddDialog by remember { mutableStateOf(false) }
    // A null value puts AddRoomDialog in add mode. The top-bar add button only opens the dialog,
    // so this relies on editing having been reset to null by the dismiss or save paths.
    var editing by remember { mutableStateOf<ChurchRoom?>(null) }
    // The screen reads working and error and also passes them into the dialog, so an error shows
    // both behind the dialog and inside it.
    val working by viewModel.isWorking.collectAsState()
    val error by viewModel.error.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Räume verwalten") },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
                    }
                },
                actions = {
                    IconButton(onClick = { showAddDialog = true }) {
                        Icon(Icons.Default.Add, contentDescription = "Raum hinzufügen")
                    }
                }
            )
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding).background(MaterialTheme.colorScheme.background)) {
            // Box stacks its children, so this error text is drawn over the top-left of the list
            // or empty state rather than pushing them down.
            error?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(16.dp)
                )
            }

            if (rooms.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    AppEmptyState(
                        icon = Icons.Default.MeetingRoom,
                        title = "Platz für Gemeinschaft",
                        description = "Lege Räume an, um ihre Belegung gemeinsam zu planen."
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // No key is given, so each row's remembered state, such as its delete
                    // confirmation flag, is tied to its index in the list rather than to the room.
                    items(rooms) { room ->
                        RoomManagementItem(
                            room = room,
                            onDelete = {
                                viewModel.deleteRoom(churchId, room.id)
                            },
                            onEdit = {
                                editing = room
                                showAddDialog = true
                            }
                        )
                    }
                }
            }
        }
    }

    // The dialog is placed after the Scaffold, so it sits above the whole screen whenever
    // showAddDialog is true.
    if (showAddDialog) {
        AddRoomDialog(
            working = working,
            error = error,
            room = editing,
            onDismiss = {
                if (!working) {
                    showAddDialog = false
                    editing = null
                }
            },
            onSave = { room ->
                viewModel.saveRoom(churchId, room) {
                    showAddDialog = false
                    editing = null
                }
            }
        )
    }
}

@Composable
fun RoomManagementItem(
    room: ChurchRoom,
    onDelete: () -> Unit,
    onEdit: () -> Unit = {}
) {
    // Each row keeps its own flag, so opening one row's confirmation does not affect the others.
    var showConfirmDelete by remember { mutableStateOf(false) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // weight(1f) gives the text column all width left after the two icon buttons, so long
        // names wrap instead of pushing the buttons off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = room.name,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Bold
            )
            // A room with a null capacity gets no capacity line at all, rather than one showing an
            // empty value.
            if (room.capacity != null) {
                Text(
                    text = "Kapazität: ${room.capacity} Personen",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Blank details, including whitespace only, are hidden.
            if (room.details.isNotBlank()) {
                Text(
                    text = room.details,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }

        // onEdit defaults to a no-op, so callers that pass nothing still show an edit button that
        // does nothing.
        IconButton(onClick = onEdit) {
            Icon(Icons.Default.Edit, contentDescription = "Bearbeiten")
        }
        IconButton(onClick = { showConfirmDelete = true }) {
            Icon(Icons.Default.Delete, contentDescription = "Löschen", tint = MaterialTheme.colorScheme.error)
        }
    }

    // onDelete fires only from the confirm button. Dismissing the dialog or pressing cancel just
    // clears the flag.
    if (showConfirmDelete) {
        AlertDialog(
            onDismissRequest = { showConfirmDelete = false },
            title = { Text("Raum löschen") },
            text = { Text("Möchtest du den Raum \"${room.name}\" wirklich löschen? Alle zugehörigen Reservierungen könnten beeinträchtigt sein.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        onDelete()
                        showConfirmDelete = false
                    }
                ) {
                    Text("Löschen", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { showConfirmDelete = false }) {
                    Text("Abbrechen")
                }
            }
        )
    }
}

@Composable
fun AddRoomDialog(
    onDismiss: () -> Unit,
    room: ChurchRoom? = null,
    working: Boolean = false,
    error: String? = null,
    onSave: (ChurchRoom) -> Unit
) {
    // State is keyed on the room id, so switching to another room reseeds all three fields. For
    // example, a room with capacity 20 seeds the text "20", while null seeds "".
    var name by remember(room?.id) { mutableStateOf(room?.name ?: "") }
    var details by remember(room?.id) { mutableStateOf(room?.details ?: "") }
    var capacity by remember(room?.id) { mutableStateOf(room?.capacity?.toString() ?: "") }

    // Saving copies the given room, or a default ChurchRoom when adding, so an edit keeps the
    // existing room's other fields such as its id. Only trimmed name and details and the parsed
    // capacity are replaced.
    AlertDialog(
        onDismissRequest = { if(!working) onDismiss() },
        title = { Text(if (room == null) "Raum hinzufügen" else "Raum bearbeiten") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.Start
            ) {
                // All fields are disabled while working, so input cannot change during a running
                // save.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Raumname") },
                    enabled = !working
                )
                OutlinedTextField(
                    value = details,
                    onValueChange = { details = it },
                    label = { Text("Details") },
                    enabled = !working
                )
                // The number keyboard does not stop other characters, so the confirm button
                // validates instead. Blank capacity is allowed and saves null. "12" parses to 12
                // and enables saving. "0" or "abc" parse to 0 via toIntOrNull ?: 0 and keep the
                // button disabled. Name must also be non-blank.
                OutlinedTextField(
                    value = capacity,
                    onValueChange = { capacity = it },
                    label = { Text("Kapazität (optional)") },
                    enabled = !working,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )

                // The error is shown inside the dialog because the screen's copy behind it may be
                // covered.
                if (error != null) {
                    Text(error, color = MaterialTheme.colorScheme.error)
                }

                // The progress bar appears only while working, matching the disabled fields and
                // buttons.
                if (working) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !working && name.isNotBlank() && (capacity.isBlank() || (capacity.toIntOrNull() ?: 0) > 0),
                onClick = {
                    onSave((room ?: ChurchRoom()).copy(
                        name = name.trim(),
                        details = details.trim(),
                        capacity = capacity.toIntOrNull()
                    ))
                }
            ) { Text(if (room == null) "Hinzufügen" else "Speichern") }
        },
        dismissButton = {
            TextButton(enabled = !working, onClick = onDismiss) { Text("Abbrechen") }
        }
    )
}
