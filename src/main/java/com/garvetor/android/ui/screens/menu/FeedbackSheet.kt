/*
 * Shows a bottom sheet where the user picks a feedback category, writes a message and, for bug
 * reports, the steps that led to it, then sends all of it through PrivateAccess.request. The text
 * fields and the pending payload are saved state that the send action reads into a JSON object,
 * together with the app version, build number and OS release. While a send is in flight, the
 * `sending` flag disables every input and keeps the sheet from being dismissed. On success the
 * text is cleared and a thank-you status is shown; on failure the text stays so the user can
 * retry, and an unchanged payload is resent with the same request ID.
 */
package com.garvetor.android.ui.screens.menu

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.garvetor.android.data.service.PrivateAccess
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * onDismiss is called only when the sheet is closed while nothing is being sent.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeedbackSheet(onDismiss: () -> Unit) {
    var category by rememberSaveable { mutableStateOf("Fehler melden") }
    var message by rememberSaveable { mutableStateOf("") }
    var steps by rememberSaveable { mutableStateOf("") }
    var status by rememberSaveable { mutableStateOf("") }
    // Held with remember rather than rememberSaveable, so it is not restored with the saved text
    // fields.
    var sending by remember { mutableStateOf(false) }
    var pendingPayload by rememberSaveable { mutableStateOf("") }
    // The ID is tied to pendingPayload, so resending an identical payload reuses the same request
    // ID.
    var pendingID by rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
    val scope = rememberCoroutineScope()
    val valid = message.isNotBlank()
    val context = LocalContext.current
    // Any failure in the package lookup, or a null versionName, falls back to "unbekannt".
    val version = remember(context) { runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "unbekannt" }.getOrDefault("unbekannt") }
    // On API 28 and later longVersionCode is used; older releases read the deprecated int
    // versionCode.
    val build = remember(context) { context.packageManager.getPackageInfo(context.packageName, 0).let { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode.toString() else @Suppress("DEPRECATION") it.versionCode.toString() } }
    // Used as the sheet's onDismissRequest, so swipes and outside taps are ignored while sending.
    val close = { if (!sending) onDismiss() }
    val send = {
        if (!sending) {
            // Clearing status removes the result message of the previous attempt.
            sending = true; status = ""
            // Steps are sent only for the bug category, so text typed there before switching
            // category is sent as "".
            val requestPayload = JSONObject()
                .put("category", category)
                .put("message", message.trim())
                .put("steps", if (category == "Fehler melden") steps.trim() else "")
                .put("platform", "Android").put("version", version).put("build", build)
                .put("system", "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            // The serialized JSON taken before requestId is added, so only the user-visible
            // content decides whether this is a retry.
            val payloadSignature = requestPayload.toString()
            // A retry of the same payload keeps its request ID; a changed payload gets a new one
            if (payloadSignature != pendingPayload) {
                // Example: the first send compares against "" and gets a new ID; if it fails,
                // resending the unchanged text keeps that ID; after a success pendingPayload is ""
                // again, so the same text sent later gets a fresh ID.
                pendingPayload = payloadSignature
                pendingID = UUID.randomUUID().toString()
            }
            requestPayload.put("requestId", pendingID)
            // Cancellation is rethrown so the coroutine ends normally, and finally always
            // re-enables the form.
            scope.launch { try {
                val response = PrivateAccess.request("garvetorFeedback", "", requestPayload)
                // A response without ok = true counts as a failure, and its message becomes the
                // status.
                if (!response.optBoolean("ok")) throw IllegalStateException("Dein Feedback konnte nicht übermittelt werden.")
                // Resetting pendingPayload makes the next send count as a new request.
                message = ""; steps = ""; pendingPayload = ""
                status = "Vielen Dank! Dein Feedback wurde übermittelt."
            } catch (e: CancellationException) { throw e
            } catch (e: Exception) { status = if (e is IllegalStateException) e.message ?: "Dein Feedback konnte nicht übermittelt werden." else "Dein Feedback konnte nicht übermittelt werden. Dein Text bleibt erhalten. Bitte prüfe die Verbindung und versuche es erneut."
            } finally { sending = false } }
        }
    }
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = close, sheetState = state) { Column(Modifier.fillMaxWidth().imePadding().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
        Text("Feedback", style = MaterialTheme.typography.headlineSmall)
        Text("Was können wir verbessern? Melde einen Fehler oder teile deine Idee mit uns.")
        Text("Art des Feedbacks", style = MaterialTheme.typography.titleSmall)
        // Chips are disabled while sending, so the category cannot change under a running request.
        listOf("Fehler melden", "Verbesserung vorschlagen", "Sonstiges").forEach { FilterChip(selected = category == it, onClick = { category = it }, label = { Text(it) }, enabled = !sending) }
        // Input is cut to 1500 characters: pasting 2000 keeps the first 1500, and the counter
        // shows 1500/1500.
        OutlinedTextField(value = message, onValueChange = { message = it.take(1500) }, modifier = Modifier.fillMaxWidth(), enabled = !sending, label = { Text("Deine Nachricht *") }, placeholder = { Text("Zum Beispiel: Das Radio startet nicht.") }, supportingText = { Text("${message.length}/1500 Zeichen") }, minLines = 5)
        // Shown only for bug reports and capped at 500 characters.
        if (category == "Fehler melden") OutlinedTextField(value = steps, onValueChange = { steps = it.take(500) }, modifier = Modifier.fillMaxWidth(), enabled = !sending, label = { Text("Was genau ist passiert?") }, placeholder = { Text("z. B. Startseite geöffnet und Radio gestartet") }, minLines = 3)
        Text("Dein Feedback wird direkt über GarveTor an kontakt@app.example gesendet. Enthalten sind deine Nachricht sowie die App- und Systemversion. Du brauchst kein Mailprogramm. Bitte keine Passwörter oder vertraulichen Daten eingeben.", style = MaterialTheme.typography.bodySmall)
        // Enabled only for a non-blank message, which is also what gets trimmed and sent.
        Button(onClick = send, modifier = Modifier.fillMaxWidth(), enabled = valid && !sending) { Text(if (sending) "Wird gesendet …" else "Feedback senden") }
        if (status.isNotEmpty()) Text(status, style = MaterialTheme.typography.bodyMedium)
        // Disabled while sending, so it cannot bypass the guard in close.
        TextButton(onClick = onDismiss, enabled = !sending) { Text("Abbrechen") }
    } }
}
