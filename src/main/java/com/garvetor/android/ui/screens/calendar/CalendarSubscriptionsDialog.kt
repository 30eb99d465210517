/*
 * Shows a modal dialog for editing calendar subscription addresses as one multi-line text, one
 * address per line. The caller owns the list, the busy flag and the error message. The dialog
 * keeps only the edited text and hands the split lines back through onSave. While working is true,
 * the field and both buttons are disabled and outside dismissal is ignored.
 */
package com.garvetor.android.ui.screens.calendar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
fun CalendarSubscriptionsDialog(
    urls: List<String>,
    working: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onSave: (List<String>) -> Unit,
) {
    // Keyed on urls, so when the caller passes a new list any unsaved edits are dropped and the
    // field is refilled from it; for example ["a","b"] becomes "a\nb".
    var text by remember(urls) { mutableStateOf(urls.joinToString("\n")) }

    AlertDialog(
        onDismissRequest = { if (!working) onDismiss() },
        confirmButton = {
            TextButton(onClick = { onSave(text.lines()) }, enabled = !working) {
                Text("Speichern")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !working) { Text("Abbrechen") }
        },
        title = { Text("Kalenderabonnements") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    "Trage die öffentliche ICS-Adresse deines Kalenders ein, zum Beispiel aus Outlook oder Google Kalender. Die Termine erscheinen automatisch im Gemeindekalender.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    label = { Text("ICS-Adressen, eine pro Zeile") },
                    enabled = !working,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                )
                Text(
                    "Verwende den Veröffentlichungslink mit der Endung .ics. Mit einer leeren Liste entfernst du die Abonnements.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Appears only when the caller supplies a message, and stays until the caller
                // passes null.
                error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
                if (working) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            }
        },
    )
}
