/*
 * Shows one chat message's actions in a modal bottom sheet and opens edit, delete-confirm and
 * details dialogs on top of it. Three remembered flags pick which dialogs are shown, and each one
 * draws over the sheet, which stays open underneath. Reactions, edits and deletes all go through
 * the single onChange callback, with onDismiss passed as onDone, so the caller closes the sheet
 * when its work finishes. While working is true, mutating buttons are disabled and dismissal is
 * blocked, and error appears in the sheet and in both editing dialogs. Forward, select and hide
 * call onDismiss first and then their callback.
 */
package com.garvetor.android.ui.screens.chat

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.garvetor.android.data.model.Message
import com.garvetor.android.data.model.MessageReply
import java.text.DateFormat

// Bottom sheet for a message: reactions, reply, copy, share, forward, own-message edit/delete, info.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessageActionsSheet(
    message: Message,
    own: Boolean,
    onDismiss: () -> Unit,
    onReply: ((MessageReply) -> Unit)? = null,
    // Edit (editedText), delete or reaction (emoji); onDone is handed onDismiss to close the sheet.
    onChange: (editedText: String?, delete: Boolean, reaction: String?, onDone: () -> Unit) -> Unit,
    working: Boolean = false,
    error: String? = null,
    // user id -> display name for the info dialog.
    names: Map<String, String> = emptyMap(),
    // Starts multi-select; offered only for sent messages.
    onSelect: (() -> Unit)? = null,
    // Hides the message for the current user only; offered only for sent messages.
    onHideForMe: (() -> Unit)? = null,
    // Forwards the message; unlike edit/delete not limited to own messages.
    onForward: (() -> Unit)? = null,
) {
    val clipboard = LocalClipboardManager.current
    val ctx = LocalContext.current
    // The cap is 78% of screen height, converted to dp; for example, an 800dp-tall screen gives a
    // 624dp maximum for the scrolling column.
    val maxSheetHeight = (LocalConfiguration.current.screenHeightDp * 0.78f).dp
    // These flags live only as long as this composable, so closing the sheet also drops any open
    // dialog.
    var editing by remember { mutableStateOf(false) }
    var confirmingDelete by remember { mutableStateOf(false) }
    var info by remember { mutableStateOf(false) }
    // pre-filled with the existing message text
    var text by remember { mutableStateOf(message.text ?: "") }

    // Tapping outside only closes the dialog when no save is running. Because text is remembered
    // without a key, cancelling and reopening keeps the unsaved draft.
    if (editing) AlertDialog(
        onDismissRequest = { if (!working) editing = false },
        title = { Text("Nachricht bearbeiten") },
        text = {
            Column {
                // The field is disabled while working, so the text cannot change while a save is
                // in flight.
                OutlinedTextField(value = text, onValueChange = { text = it }, enabled = !working,
                    label = { Text("Nachricht") })
                // The error is repeated here because the dialog covers the sheet's own error line.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = { onChange(text.trim(), false, null, onDismiss) },
                enabled = !working && text.isNotBlank()) { Text("Speichern") }
        },
        dismissButton = { TextButton(onClick = { editing = false }, enabled = !working) { Text("Abbrechen") } },
    )

    // Confirming passes no text, delete = true and no reaction. The dialog stays open until the
    // caller invokes onDone or clears working.
    if (confirmingDelete) AlertDialog(
        onDismissRequest = { if (!working) confirmingDelete = false },
        title = { Text("Nachricht löschen?") },
        text = {
            Column {
                Text("Die Nachricht wird für alle Teilnehmer als gelöscht angezeigt.")
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = { onChange(null, true, null, onDismiss) }, enabled = !working) { Text("Löschen") }
        },
        dismissButton = {
            TextButton(onClick = { confirmingDelete = false }, enabled = !working) { Text("Abbrechen") }
        },
    )

    // This dialog has no working guard, because it only reads message fields and never calls
    // onChange.
    if (info) AlertDialog( // sent time, delivered to, read by
        onDismissRequest = { info = false },
        title = { Text("Nachrichtendetails") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The send time is formatted with DateFormat's default date-time style for the
                // device locale and time zone.
                Text("Gesendet: ${DateFormat.getDateTimeInstance().format(message.createdAt.toDate())}")
                Text("Zugestellt an", style = MaterialTheme.typography.titleSmall)
                // Readers count as delivered as well. For example, deliveredTo [a, b] with readBy
                // [b, c] and sender a gives [b, c]; distinct removes the duplicate b, and the
                // filter removes the sender.
                val delivered = ((message.deliveredTo ?: emptyList()) + (message.readBy ?: emptyList()))
                    .distinct().filter { it != message.senderId }
                // Ids missing from names show the generic label "Teilnehmer". An empty list joins
                // to "", which ifBlank replaces with the fallback text.
                Text(delivered.joinToString("\n") { names[it] ?: "Teilnehmer" }.ifBlank { "Noch niemanden" })
                Text("Gelesen von", style = MaterialTheme.typography.titleSmall)
                // Only readBy is used here, minus the sender; in the example above this also gives
                // [b, c].
                val read = (message.readBy ?: emptyList()).filter { it != message.senderId }
                Text(read.joinToString("\n") { names[it] ?: "Teilnehmer" }.ifBlank { "Noch niemandem" })
            }
        },
        confirmButton = { TextButton(onClick = { info = false }) { Text("OK") } },
    )

    // Swipe-down or scrim taps are ignored while working, so the sheet cannot vanish mid-request.
    ModalBottomSheet(onDismissRequest = { if (!working) onDismiss() }) {
        Column(
            Modifier
                .fillMaxWidth()
                // Clamp the height and scroll inside the sheet.
                .heightIn(max = maxSheetHeight)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp)
                // keeps the buttons clear of the navigation bar
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Nachricht", style = MaterialTheme.typography.titleLarge)
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The bar only signals progress; onChange is responsible for flipping working back.
            if (working) LinearProgressIndicator(Modifier.fillMaxWidth())
            // A null isDeleted counts as not deleted, so these actions are offered unless the flag
            // is exactly true.
            if (message.isDeleted != true) { // no content actions on a deleted message
                // Reactions, equal width across the row
                val emojis = listOf("\u2764\ufe0f", "\ud83d\udc4d", "\ud83d\ude4f", "\ud83d\ude02", "\ud83d\ude2e", "\ud83d\ude22")
                // Each button gets weight(1f) and zero content padding, so the six emoji share the
                // row width equally.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    // A reaction sends only the emoji, with no text and no delete flag, and hands
                    // onDismiss as onDone like the other mutations.
                    emojis.forEach { emoji ->
                        TextButton(onClick = { onChange(null, false, emoji, onDismiss) },
                            enabled = !working, modifier = Modifier.weight(1f), contentPadding = PaddingValues(0.dp)) {
                            Text(emoji, style = MaterialTheme.typography.titleLarge)
                        }
                    }
                }

                // Reply
                if (onReply != null && message.id != null) TextButton(enabled = !working, onClick = {
                    onReply(MessageReply(message.id, message.senderId, message.senderName,
                        message.actionPreview().take(400))); onDismiss()
                }) { Text("Antworten") }
                // Copy the preview text to the clipboard
                TextButton(onClick = { clipboard.setText(AnnotatedString(message.actionPreview())); onDismiss() }) {
                    // Unlike the mutating actions, copy and share have no enabled = !working
                    // guard.
                    Text("In die Zwischenablage kopieren")
                }
                // Share preview text plus media/attachment URLs
                TextButton(onClick = {
                    val body = (listOf(message.actionPreview()) + (message.mediaUrls ?: emptyList())
                        + (message.attachmentUrls ?: emptyList())).joinToString("\n")
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, body)
                    ctx.startActivity(Intent.createChooser(send, "Nachricht teilen"))
                }) { Text("Teilen") }
                // Forward: any sent message, not only own ones
                if (onForward != null && message.id != null && message.pendingWrites != true) {
                    // The sheet is dismissed before onForward runs, so any screen the callback
                    // opens does not appear under the sheet.
                    TextButton(onClick = { onDismiss(); onForward() }) { Text("Weiterleiten") }
                }
                // A null pendingWrites counts as written; a message still marked pending, or one
                // without an id, gets no edit or delete.
                if (own && message.id != null && message.pendingWrites != true) {
                    // Edit: only plain text messages without poll, chat event or todo list notification
                    val canEdit = message.text?.isNotBlank() == true && message.poll == null && message.chatEvent == null &&
                        message.todoListNotification == null
                    // This only opens the edit dialog; the sheet stays open until the save reports
                    // back through onDone.
                    if (canEdit) TextButton(onClick = { editing = true }, enabled = !working) { Text("Bearbeiten") }
                    // Delete (also offered when editing is not)
                    TextButton(onClick = { confirmingDelete = true }, enabled = !working) { Text("Löschen") }
                }
            }

            // Start multi-select: sent messages only, not limited to own ones
            if (onSelect != null && message.id != null && message.pendingWrites != true) {
                // This block sits outside the isDeleted check, so select, hide and info remain
                // available for deleted messages.
                TextButton(onClick = { onDismiss(); onSelect() }) { Text("Auswählen") }
            }
            // Hide for the current user only
            if (onHideForMe != null && message.id != null && message.pendingWrites != true) {
                // As with forward, the sheet closes first and then the callback runs.
                TextButton(onClick = { onDismiss(); onHideForMe() }) { Text("Für mich löschen") }
            }
            // Info: sent time, delivered to, read by
            TextButton(onClick = { info = true }) { Text("Info") }
        }
    }
}
