package com.garvetor.android.ui.screens.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.google.firebase.auth.FirebaseAuth
import com.garvetor.android.data.model.TodoItem
import com.garvetor.android.data.model.TodoListNotification
import java.text.DateFormat

/**
 * groupId is passed unchanged to each view model call made by the rows.
 */
@Composable
fun TodoNotificationCard(
    notice: TodoListNotification,
    groupId: String,
    viewModel: ChatViewModel,
    onOpen: () -> Unit
) {
    val todos by viewModel.todos.collectAsState()
    // When no user is signed in this is null, and the volunteer button then shows the "Jetzt
    // melden" label.
    val currentUserId = FirebaseAuth.getInstance().currentUser?.uid
    // Prefer the live todo; tasks without an id are matched by title, otherwise fall back to the snapshot
    val snapshotTodos = notice.tasks.orEmpty().map { task ->
        todos.firstOrNull { it.id == task.id || task.id == null && it.title == task.title } ?: TodoItem(
            id = task.id,
            title = task.title,
            createdBy = notice.createdBy,
            assignmentMode = task.assignmentMode,
            assignedUserId = task.assignedUserId,
            assignedUserName = task.assignedUserName,
            volunteerUserIds = task.volunteerUserIds,
            isCompleted = task.isCompleted,
            deadline = task.deadline
        )
    }
    val items = if (snapshotTodos.isNotEmpty()) {
        snapshotTodos
    } else {
        val ids = notice.todoIds.orEmpty()
        todos.filter { it.id in ids }
    }
    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // A blank title falls back to the fixed German label, and a blank creator name falls
            // back likewise below.
            Text(
                text = notice.title.ifBlank { "To-Do Liste" },
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                text = "Erstellt von ${notice.createdByName.ifBlank { "Mitglied" }}",
                style = MaterialTheme.typography.bodySmall
            )
            // The preview text appears only when no rows can be built; a null preview leaves just
            // the header and footer.
            if (items.isEmpty()) {
                notice.preview?.let { preview ->
                    Text(
                        text = preview,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
            items.forEach { item ->
                Row(verticalAlignment = Alignment.Top) {
                    // Snapshot items without an id cannot be toggled in place, so tapping them
                    // opens the full list.
                    Checkbox(
                        checked = item.isCompleted,
                        onCheckedChange = {
                            if (item.id == null) onOpen() else viewModel.toggleTodo(groupId, item)
                        }
                    )
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = item.title,
                            style = MaterialTheme.typography.bodyMedium,
                            textDecoration = if (item.isCompleted) TextDecoration.LineThrough else null
                        )
                        item.assignedUserName?.let {
                            Text(
                                text = "Zugewiesen: $it",
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // The date uses the device locale's default date style.
                        item.deadline?.let {
                            Text(
                                text = "Fällig: " + DateFormat.getDateInstance().format(it.toDate()),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // The button appears only for an open item in volunteer mode with no
                        // assignee; an empty assignedUserId counts as unassigned.
                        if (!item.isCompleted && item.assignmentMode == "volunteer" && item.assignedUserId.isNullOrBlank()) {
                            TextButton(
                                onClick = {
                                    if (item.id == null) onOpen() else viewModel.volunteerTodo(groupId, item)
                                }
                            ) {
                                // The label depends only on whether the current user's id is
                                // already among the volunteers.
                                val isVolunteered = currentUserId in item.volunteerUserIds.orEmpty()
                                Text(text = if (isVolunteered) "Meldung zurücknehmen" else "Jetzt melden")
                            }
                        }
                    }
                }
            }
            // This button is shown on every card, whatever the item state.
            TextButton(onClick = onOpen) {
                Text("Zur Liste")
            }
        }
    }
}
