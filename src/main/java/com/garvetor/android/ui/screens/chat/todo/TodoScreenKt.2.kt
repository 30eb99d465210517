package com.garvetor.android.ui.screens.chat.todo

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvetor.android.data.model.TodoItem
import com.garvetor.android.data.model.TodoListSettings
import com.garvetor.android.data.model.UserProfile
import com.garvetor.android.ui.screens.chat.ChatViewModel
import com.garvetor.android.ui.theme.Primary

private fun editAssignmentOf(editAssignment: MutableState<TodoItem?>): TodoItem? =
    editAssignment.value

private fun setEditAssignment(editAssignment: MutableState<TodoItem?>, item: TodoItem?) {
    editAssignment.value = item
}

// ── Todo List Content ─────────────────────────────────────────────────────────

// Member list of the assignment dialog: first an entry that clears the assignment, then one row per member.
@Composable
private fun TodoListContent(
    viewModel: ChatViewModel,
    groupId: String,
    todo: TodoItem,
    members: State<List<UserProfile>>,
    editAssignment: MutableState<TodoItem?>
) {
    LazyColumn {
        item {
            // Passing null clears every assignment at once. The dialog closes only in the
            // completion callback, so it stays open until the update has finished.
            TextButton(onClick = {
                viewModel.updateTodoAssignment(groupId, todo, null) {
                    setEditAssignment(editAssignment, null)
                }
            }) {
                Text("Zuweisung entfernen")
            }
        }

        items(membersOf(members)) { member ->
            val checked = todo.completedBy.containsKey(member.uid)
            // Read once per row, so the label, the colour and the toggled list in the trailing
            // button all come from the same snapshot.
            val assignedTo = todo.assignedHelpers

            // Toggling a member sends the full new list rather than a single change. For example,
            // with ["a","b"], tapping "b" sends ["a"] and tapping "c" sends ["a","b","c"]. Its
            // callback is empty, so the dialog stays open for further changes.
            ListItem(
                headlineContent = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Members who have completed the item are shown in normal weight, and
                        // those who have not are shown in semibold so they stand out.
                        Text(
                            member.getDisplayName(),
                            fontWeight = if (checked) FontWeight.Normal else FontWeight.SemiBold
                        )
                        // The check mark depends only on completedBy. The "zugewiesen" tag below
                        // it is checked on its own, so a row can show both, one or neither.
                        if (checked) {
                            Spacer(Modifier.width(4.dp))
                            Text(
                                "✓",
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.secondary
                            )
                        }
                        if (assignedTo.contains(member.uid)) {
                            Spacer(Modifier.width(4.dp))
                            Text(
                                "zugewiesen",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.primary
                            )
                        }
                    }
                },
                trailingContent = {
                    val isAssigned = assignedTo.contains(member.uid)
                    val assignLabel = if (isAssigned) "Entfernen" else "Zuweisen"
                    val assignColor = if (isAssigned)
                        MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
                    TextButton(onClick = {
                        val newList = if (isAssigned) assignedTo - member.uid
                                      else assignedTo + member.uid
                        viewModel.updateTodoAssignment(groupId, todo, newList) {}
                    }) { Text(assignLabel, color = assignColor) }
                }
            )
        }
    }
}

// Closes the assignment dialog without changing anything.
@Composable
private fun TodoAssignmentDismissButton(editAssignment: MutableState<TodoItem?>) {
    TextButton(onClick = { setEditAssignment(editAssignment, null) }) {
        Text("Schließen")
    }
}

private fun showAddDialogOf(showAddDialog: MutableState<Boolean>): Boolean =
    showAddDialog.value

private fun setAddDialogShown(showAddDialog: MutableState<Boolean>, value: Boolean) {
    showAddDialog.value = value
}

// ── Todo Top Bar ──────────────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TodoTopBar(
    groupName: String,
    onBackClick: () -> Unit,
    isAdmin: Boolean,
    showSettings: MutableState<Boolean>
) {
    TopAppBar(
        title = { Text("Aufgaben: $groupName", fontWeight = FontWeight.Bold) },
        navigationIcon = { IconButton(onClick = onBackClick) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
        actions = {
            if (isAdmin) {
                IconButton(onClick = { setShowSettings(showSettings, true) }) { Icon(Icons.Filled.Settings, "Einstellungen") }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background)
    )
}

// ── Todo Add Button ───────────────────────────────────────────────────────────

@Composable
private fun TodoAddButton(
    isAdmin: Boolean,
    settings: State<TodoListSettings>,
    showAddDialog: MutableState<Boolean>
) {
    // Admins can always add items. Other members can add only when allowMembersToCreate is set.
    // Otherwise no button is composed at all, so the add dialog cannot be opened from here.
    val canAdd = isAdmin || settingsOf(settings).allowMembersToCreate
    if (canAdd) {
        FloatingActionButton(
            onClick = { setAddDialogShown(showAddDialog, true) },
            shape = CircleShape,
            containerColor = Primary,
            contentColor = MaterialTheme.colorScheme.onPrimary
        ) { Icon(Icons.Filled.Add, "Aufgabe hinzufügen") }
    }
}
