package com.garvetor.android.ui.screens.chat.todo

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.google.firebase.Timestamp
import com.garvetor.android.data.model.UserProfile

import java.text.DateFormat
import java.util.Calendar

// Helpers of the add-to-do dialog: the member menu, the deadline picker and label, and the
// confirm and cancel buttons.

@Composable
private fun ColumnScope.addMemberMenuItems(
    members: List<UserProfile>,
    assigned: MutableState<UserProfile?>,
    direct: MutableState<Boolean>,
    showMembers: MutableState<Boolean>,
) {
    // Picking this passes a null assignee and false for direct.
    DropdownMenuItem(
        text = { Text("— Nur für mich") },
        onClick = {
            setAssigned(assigned, null)
            setDirect(direct, false)
            setShowMembers(showMembers, false)
        },
    )
    members.forEach { m ->
        androidx.compose.material3.DropdownMenuItem(
            text = { Text(m.fullName) },
            onClick = {
                setAssigned(assigned, m); setDirect(direct, true)
                setShowMembers(showMembers, false)
            },
        )
    }
}

private fun showDeadlinePicker(context: Context, deadline: MutableState<Timestamp?>) {
    val cal = Calendar.getInstance()
    // The picker's zero-based month goes straight into Calendar.set, which uses the same base. It
    // opens on today.
    DatePickerDialog(context, { _, y, m, d ->
        // The deadline is the end of the picked day.
        setDeadline(
            deadline,
            Timestamp(Calendar.getInstance().apply { set(y, m, d, 23, 59, 0); set(Calendar.MILLISECOND, 0) }.time)
        )
    }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
}

@Composable
private fun RowScope.deadlineLabel(deadline: MutableState<Timestamp?>) {
    // Formatted with the default locale's date style; a null deadline shows the prompt instead.
    Text(deadlineOf(deadline)?.toDate()?.let {
        "Fällig: ${DateFormat.getDateInstance().format(it)}"
    } ?: "Fälligkeit festlegen")
}

private fun clearDeadline(deadline: MutableState<Timestamp?>) { setDeadline(deadline, null) }

@Composable
private fun confirmButton(
    onAdd: (title: String, assignedTo: UserProfile?, deadline: Timestamp?) -> Unit,
    working: Boolean,
    title: MutableState<String>,
    assigned: MutableState<UserProfile?>,
    deadline: MutableState<Timestamp?>,
    direct: MutableState<Boolean>,
) {
    // Keyed only on onAdd: the lambda holds the state objects, not their values, so titleOf,
    // assignedOf and deadlineOf run at click time and later edits need no new lambda. The blank
    // check is repeated so a blank title never reaches onAdd.
    val addClick = remember(onAdd) {
        { if (titleOf(title).isNotBlank()) onAdd(titleOf(title), assignedOf(assigned), deadlineOf(deadline)) }
    }
    // Enabled only with a non-blank title, no add in progress, and, once a member was picked
    // (direct), an assignee present.
    TextButton(
        enabled = titleOf(title).isNotBlank() && !working && (!directOf(direct) || assignedOf(assigned) != null),
        onClick = addClick,
    ) { Text("Hinzufügen") }
}

@Composable
private fun cancelButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { Text("Abbrechen") }
}
