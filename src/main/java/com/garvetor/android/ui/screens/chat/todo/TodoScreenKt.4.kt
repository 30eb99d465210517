package com.garvetor.android.ui.screens.chat.todo

import android.app.DatePickerDialog
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.google.firebase.Timestamp
import com.garvetor.android.data.model.TodoItem
import com.garvetor.android.data.model.UserProfile
import java.text.DateFormat
import java.util.Calendar

// Label of the volunteer button in a todo row: lets the user take over the task or withdraw.
@Composable
private fun RowScope.TodoItemRowButtonText(todo: TodoItem, uid: String) {
    // A null volunteer list counts as empty, so the user is offered to take over the task.
    Text(
        if ((todo.volunteerUserIds ?: emptyList()).contains(uid))
            "\u00DCbernahme zur\u00FCcknehmen"
        else
            "Aufgabe \u00FCbernehmen",
    )
}

@Composable
fun AddTodoDialog(
    onDismiss: () -> Unit,
    members: List<UserProfile> = emptyList(),
    working: Boolean = false,
    defaultMode: String = "volunteer",
    onAdd: (title: String, assignedTo: UserProfile?, deadline: Timestamp?) -> Unit,
) {
    var title by remember { mutableStateOf("") }
    // remember reads defaultMode only on first composition; a later change to the argument does
    // not reset the mode.
    var isDirect by remember { mutableStateOf(defaultMode == "direct") }
    var assignedTo by remember { mutableStateOf<UserProfile?>(null) }
    var deadline by remember { mutableStateOf<Timestamp?>(null) }
    var showMembers by remember { mutableStateOf(false) }
    val context = LocalContext.current

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { AddTodoDialogTitle() },
        text = {
            AddTodoDialogMembers(
                context = context,
                title = title,
                showMembers = showMembers,
                assignedTo = assignedTo,
                deadline = deadline,
                onTitleChange = { title = it },
                onShowMembersChange = { showMembers = it },
                onClearAssignedTo = { assignedTo = null; isDirect = false },
                onAssignedToChange = { isDirect = true; assignedTo = it },
                onDeadlineChange = { deadline = it },
                members = members,
            )
        },
        confirmButton = {
            AddTodoDialogBody(
                onAdd = onAdd,
                working = working,
                title = title,
                assignedTo = assignedTo,
                deadline = deadline,
                isDirect = isDirect,
            )
        },
        dismissButton = {
            AddTodoDialogButtons(onDismiss = onDismiss)
        },
    )
}

@Composable
private fun AddTodoDialogTitle() {
    Text("Neuer Aufgabe")
}

@Composable
private fun AddTodoDialogMembers(
    context: android.content.Context,
    title: String,
    showMembers: Boolean,
    assignedTo: UserProfile?,
    deadline: Timestamp?,
    onTitleChange: (String) -> Unit,
    onShowMembersChange: (Boolean) -> Unit,
    onClearAssignedTo: () -> Unit,
    onAssignedToChange: (UserProfile) -> Unit,
    onDeadlineChange: (Timestamp?) -> Unit,
    members: List<UserProfile>,
) {
    Column {
        OutlinedTextField(
            value = title,
            onValueChange = onTitleChange,
            label = { Text("Titel") },
            singleLine = true,
        )
        Box {
            TextButton(onClick = { onShowMembersChange(true) }) {
                Text(assignedTo?.displayName ?: "Freiwillige gesucht")
            }
            DropdownMenu(
                expanded = showMembers,
                onDismissRequest = { onShowMembersChange(false) },
            ) {
                // Choosing this entry clears both the assignee and the direct flag, returning the
                // task to volunteer mode.
                DropdownMenuItem(
                    text = { Text("Freiwillige gesucht") },
                    onClick = {
                        onClearAssignedTo()
                        onShowMembersChange(false)
                    },
                )
                members.forEach { member ->
                    DropdownMenuItem(
                        text = { Text(member.displayName) },
                        onClick = {
                            onAssignedToChange(member)
                            onShowMembersChange(false)
                        },
                    )
                }
            }
        }
        TextButton(onClick = {
            val calendar = Calendar.getInstance()
            DatePickerDialog(
                context,
                { _, year, month, day ->
                    calendar.set(year, month, day)
                    // Only the date fields change, so the deadline keeps the time of day at which
                    // the picker was opened. The picker's month is zero-based like Calendar.MONTH,
                    // so it passes straight through.
                    onDeadlineChange(Timestamp(calendar.time))
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
            ).show()
        }) {
            // The date uses the default locale's date format.
            Text(deadline?.let { DateFormat.getDateInstance().format(it.toDate()) } ?: "Keine Frist")
        }
    }
}

@Composable
private fun AddTodoDialogBody(
    onAdd: (title: String, assignedTo: UserProfile?, deadline: Timestamp?) -> Unit,
    working: Boolean,
    title: String,
    assignedTo: UserProfile?,
    deadline: Timestamp?,
    isDirect: Boolean,
) {
    TextButton(
        onClick = { onAdd(title.trim(), if (isDirect) assignedTo else null, deadline) },
        enabled = !working && title.isNotBlank(),
    ) {
        Text("Hinzuf\u00FCgen")
    }
}

@Composable
private fun AddTodoDialogButtons(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) {
        Text("Abbrechen")
    }
}
