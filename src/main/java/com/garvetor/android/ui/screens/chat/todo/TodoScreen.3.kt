package com.garvetor.android.ui.screens.chat.todo

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.firebase.Timestamp
import com.garvetor.android.data.model.UserProfile
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Form for a new to-do. It only edits the caller's states; the caller owns them and reads the
 * title, assignee, mode and deadline.
 */
@Composable
private fun AddTodoDialogContent(
    context: Context,
    titleState: MutableState<String>,
    showMembersState: MutableState<Boolean>,
    assignedState: MutableState<UserProfile?>,
    directState: MutableState<Boolean>,
    members: List<UserProfile>,
    deadlineState: MutableState<Timestamp?>
) {
    Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
        OutlinedTextField(
            value = titleState.value,
            onValueChange = { titleState.value = it },
            placeholder = { Text("Was muss erledigt werden?") },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp)
        )

        // Assignment dropdown
        Box {
            TextButton(onClick = { showMembersState.value = true }) {
                // A chosen person wins. With direct mode on and nobody chosen yet, the button
                // prompts for a pick.
                val label = assignedState.value?.fullName ?: if (directState.value) "Person auswählen" else "Freiwillige Übernahme"
                Text(label)
            }
            DropdownMenu(expanded = showMembersState.value, onDismissRequest = { showMembersState.value = false }) {
                // Volunteer mode clears the assignee. Direct mode also clears it until a member is
                // picked below.
                DropdownMenuItem(text = { Text("Freiwillige Übernahme") }, onClick = { assignedState.value = null; directState.value = false; showMembersState.value = false })
                DropdownMenuItem(text = { Text("Direkte Zuweisung") }, onClick = { directState.value = true; assignedState.value = null; showMembersState.value = false })
                HorizontalDivider()
                members.forEach { profile ->
                    DropdownMenuItem(
                        text = { Text(profile.fullName) },
                        onClick = { assignedState.value = profile; directState.value = true; showMembersState.value = false }
                    )
                }
            }
        }

        // Deadline picker button
        TextButton(onClick = {
            val cal = deadlineState.value?.toDate()?.let {
                // Pickers open on the saved deadline, or on now if there is none. The date dialog
                // opens the time dialog, so a deadline is stored only after both are confirmed.
                // The time picker starts at minute 0 and seconds are set to 0. Calendar months are
                // zero-based on both sides, so m is passed through unchanged.
                java.util.Calendar.getInstance().also { c -> c.time = it }
            } ?: java.util.Calendar.getInstance()
            DatePickerDialog(context,
                { _, y, m, d -> TimePickerDialog(context,
                    { _, h, mi ->
                        deadlineState.value = java.util.Calendar.getInstance().apply {
                            set(y, m, d, h, mi, 0)
                        }.time.let { Timestamp(it) }
                    },
                    cal.get(java.util.Calendar.HOUR_OF_DAY), 0, true
                ).show() },
                cal.get(java.util.Calendar.YEAR), cal.get(java.util.Calendar.MONTH),
                cal.get(java.util.Calendar.DAY_OF_MONTH)
            ).show()
        }) {
            val dl = deadlineState.value
            // Two-digit year and 24-hour clock in German order, for example "Fällig: 05.03.25
            // 14:30".
            Text(if (dl != null) "Fällig: ${SimpleDateFormat("dd.MM.yy HH:mm", Locale.GERMANY).format(dl.toDate())}" else "+ Fälligkeitsdatum")
        }
        // The clear button is shown only while a deadline is set.
        if (deadlineState.value != null) {
            TextButton(onClick = { deadlineState.value = null }) { Text("✕ Kein Datum") }
        }
    }
}
