/*
 * Shows a dialog for composing a calendar event in a chat group, keeping each form field as local
 * remembered state. Confirming passes every field, the picked image and onDismiss to the view
 * model's createChatEvent. The dialog reads the view model's working and error flows to lock its
 * buttons and show failures. The group's direct and channel flags decide whether the chat-only
 * checkbox or the channel notice appears.
 */
package com.garvetor.android.ui.screens.chat

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.google.firebase.Timestamp
import com.garvetor.android.data.model.ChatGroup
import com.garvetor.android.ui.components.DateTimeButton
import java.util.Date

@Composable
fun ChatEventComposer(group: ChatGroup, viewModel: ChatViewModel, onDismiss: () -> Unit) {
  var title by remember { mutableStateOf("") }
  var description by remember { mutableStateOf("") }
  var location by remember { mutableStateOf("") }
  var start by remember { mutableStateOf(Timestamp.now()) }
  // The default end is one hour after now: 60 * 60 * 1000 = 3,600,000 ms.
  var end by remember { mutableStateOf(Timestamp(Date(System.currentTimeMillis() + 60 * 60 * 1000))) }
  // Direct chats start with chatOnly true, and because the checkbox is hidden for them it stays
  // true.
  var chatOnly by remember { mutableStateOf(group.isDirect) }
  var image by remember { mutableStateOf<Uri?>(null) }
  val busy by viewModel.isWorking.collectAsState()
  val error by viewModel.error.collectAsState()
  // GetContent returns null when the picker is cancelled, so cancelling clears any image chosen
  // earlier.
  val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { image = it }
  // Sending needs a non-blank title and an end strictly after the start, so a start and end both
  // at 10:00 keep the button disabled.
  val enabled = !busy && title.isNotBlank() && end > start
  // Outside taps and back presses are ignored while the view model is working.
  AlertDialog(onDismissRequest = { if (!busy) onDismiss() }, confirmButton = {
    TextButton(onClick = { viewModel.createChatEvent(group, title, description, start, end, location, chatOnly, image, onDismiss) }, enabled = enabled) { Text(if (busy) "Wird gesendet …" else "Senden") }
  }, dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text("Abbrechen") } }, title = { Text("Neuer Termin") },
    text = {
      Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedTextField(title, { title = it }, label = { Text("Titel") })
        OutlinedTextField(description, { description = it }, label = { Text("Beschreibung (optional)") })
        OutlinedTextField(location, { location = it }, label = { Text("Ort") })
        DateTimeButton("Beginn", start) { start = it }
        DateTimeButton("Ende", end) { end = it }
        TextButton(onClick = { picker.launch("image/*") }) { Text(if (image == null) "Bild hinzufügen" else "Bild ändern") }
        image?.let { AsyncImage(it, "Terminbild", modifier = Modifier.height(100.dp)) }
        // isChannel is nullable, so null counts as not a channel and still shows the checkbox.
        if (!group.isDirect && group.isChannel != true) Row(verticalAlignment = Alignment.Top) { Checkbox(chatOnly, { chatOnly = it }); Text("Nur im Chat") }
        if (group.isChannel == true) Text("Dieser Termin erscheint auch im Kanal-Kalender.")
        // Shows the view model's current error.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
      }
    })
}
