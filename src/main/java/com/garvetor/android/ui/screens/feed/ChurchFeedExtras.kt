/*
 * Shows a church's daily-watchword and newsletter tiles in the feed, or, in manage mode, the
 * switches and fields that change those settings. ChurchFeedExtras keeps one live Firestore
 * snapshot listener on the church document, and that listener feeds its local state. Every write
 * goes through save or the newsletter upload, which first run checkRights against the signed-in
 * user's profile and then update the document, so the listener brings the new values back.
 * Tapping a tile opens either DailyWatchwordDialog, which loads watchword records off the main
 * thread and shows the entry for the chosen day, or the PDF viewer for the stored newsletter URL.
 */
package com.garvetor.android.ui.screens.feed

import android.app.DatePickerDialog
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.garvetor.android.data.model.UserProfile
import com.garvetor.android.data.model.hasPermission
import com.garvetor.android.ui.components.media.PdfDocumentViewer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import org.json.JSONObject
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Daily watchword and newsletter tiles on the church feed; in manage mode, controls to edit these settings.
 */
@Composable
fun ChurchFeedExtras(churchId: String?, manage: Boolean = false) {
    // A null or blank id returns before any state or listener is created, so nothing is rendered.
    if (churchId.isNullOrBlank()) return
    val db = FirebaseFirestore.getInstance()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These four mirror the church document and reset when churchId changes; the listener
    // overwrites them on every snapshot, so these initial values only cover the time before the
    // first snapshot arrives.
    var daily by remember(churchId) { mutableStateOf(false) }
    var newsletter by remember(churchId) { mutableStateOf(false) }
    var url by remember(churchId) { mutableStateOf<String?>(null) }
    val titleState = remember(churchId) { mutableStateOf("Gemeindebrief") }
    var title by titleState
    // Unlike the mirrored fields, these are not keyed on churchId, so an open dialog, busy flag or
    // error survives a change of church.
    var showDaily by remember { mutableStateOf(false) }
    var showPdf by remember { mutableStateOf(false) }
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState

    // Keyed on churchId, so switching church removes the old listener in onDispose before a new
    // one is attached.
    DisposableEffect(churchId) {
        val listener = db.collection("churches").document(churchId).addSnapshotListener { doc, e ->
            if (e != null) {
                // On a listener error the last known values stay in place and only the message is
                // shown.
                error = e.message
                return@addSnapshotListener
            }
            // A missing document or field counts as disabled, with no URL and the default title.
            daily = doc?.getBoolean("dailyWatchwordEnabled") ?: false
            newsletter = doc?.getBoolean("newsletterEnabled") ?: false
            url = doc?.getString("newsletterURL")
            title = doc?.getString("newsletterName") ?: "Gemeindebrief"
        }
        onDispose { listener.remove() }
    }

    // Writes only the given keys with update, which fails if the church document does not exist;
    // while busy is true every control below is disabled.
    fun save(values: Map<String, Any>) {
        scope.launch {
            busy = true
            error = null
            try {
                checkRights(db, churchId)
                db.collection("churches").document(churchId).update(values).await()
            } catch (e: Exception) {
                error = e.message
            } finally {
                busy = false
            }
        }
    }

    // Opens the system picker limited to PDFs; cancelling yields a null uri and nothing happens.
    // The picked PDF is uploaded and stored on the church document, and the listener brings its
    // URL back.
    val picker =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null)
                scope.launch {
                    uploadChurchNewsletter(churchId, db, busyState, errorState, context, uri, titleState)
                }
        }

    if (showDaily) DailyWatchwordDialog { showDaily = false }
    // The url null check is what makes the !! hold; a snapshot that clears the URL also hides the
    // viewer.
    if (showPdf && url != null) PdfDocumentViewer(url!!, title) { showPdf = false }

    if (manage) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Losungen & Gemeindebrief", style = MaterialTheme.typography.titleMedium)
            Row {
                // The switch shows the listener's value, not the tapped one, so it moves only when
                // a snapshot reports the new state; a failed rights check leaves it unchanged.
                Switch(daily, {
                    save(mapOf("dailyWatchwordEnabled" to it))
                }, enabled = !busy)
                Text("Losungen anzeigen", modifier = Modifier.padding(12.dp))
            }
            Row {
                Switch(newsletter, {
                    save(mapOf("newsletterEnabled" to it))
                }, enabled = !busy)
                Text("Gemeindebrief anzeigen", modifier = Modifier.padding(12.dp))
            }
            // Typing changes only local state; nothing is written until the save button is
            // pressed, and a later snapshot replaces unsaved text.
            OutlinedTextField(
                title,
                { title = it },
                enabled = !busy,
                label = { Text("Titel") },
            )
            Row {
                TextButton(
                    {
                        // The title is trimmed before saving and a blank result falls back to the
                        // default, so three spaces save the default name.
                        save(mapOf("newsletterName" to title.trim().ifBlank { "Gemeindebrief" }))
                    },
                    enabled = !busy,
                ) { Text("Speichern") }
                TextButton({ picker.launch(arrayOf("application/pdf")) }, enabled = !busy) { Text("PDF hochladen") }
            }
            if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            error?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }
        }
    } else {
        // The feed block appears only if at least one tile would show; the newsletter tile needs
        // both its flag and a URL.
        if (daily || (newsletter && url != null)) {
            // Above 1.3 times font scale the tiles stack at full width, so at 1.5 they form a
            // column while at 1.0 they share a row.
            val stacked = LocalConfiguration.current.fontScale > 1.3f

            // A local composable, so both layouts build identical cards and differ only in
            // modifier and subtitle.
            @Composable
            fun tile(label: String, subtitle: String, modifier: Modifier, onClick: () -> Unit) {
                OutlinedCard(onClick = onClick, modifier = modifier) {
                    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(label, style = MaterialTheme.typography.titleMedium)
                        Text(
                            subtitle,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }

            if (stacked) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    if (daily) tile("Die Losungen", "Ein Wort für deinen Tag", Modifier.fillMaxWidth()) { showDaily = true }
                    if (newsletter && url != null) tile("Gemeindebrief", "Ausgabe öffnen", Modifier.fillMaxWidth()) { showPdf = true }
                }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Weight 1f on each tile splits the row equally, or gives a single tile the
                    // whole width.
                    if (daily) tile("Die Losungen", "Für heute", Modifier.weight(1f)) { showDaily = true }
                    if (newsletter && url != null) tile("Gemeindebrief", "Ausgabe öffnen", Modifier.weight(1f)) { showPdf = true }
                }
            }
        }
    }
}

// Only members of this church with the edit permission may change its settings.
internal suspend fun checkRights(db: FirebaseFirestore, churchId: String) {
    // Each requireNotNull or require throws, and the caller catches it and shows the message:
    // no signed-in user, no stored profile, or a profile of another church or without the
    // permission.
    val uid = requireNotNull(FirebaseAuth.getInstance().currentUser?.uid)
    val profile = requireNotNull(db.collection("profiles").document(uid).get().await().toObject(UserProfile::class.java))
    require(profile.churchId == churchId && profile.hasPermission("canEditChurchDetails")) {
        "Keine Berechtigung zur Gemeindeverwaltung."
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DailyWatchwordDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    // date is the day shown; followingToday says whether it should track the current day
    // automatically.
    var date by remember { mutableStateOf(Date()) }
    var followingToday by remember { mutableStateOf(true) }
    // Moves on to the new day shortly after midnight while the dialog follows today.
    LaunchedEffect(Unit) {
        // Sleeps until just after the next local midnight, then, if still following today, moves
        // to the new date; a manual step or picked date stops this without ending the loop.
        while (true) {
            val next = Calendar.getInstance().apply {
                add(Calendar.DAY_OF_MONTH, 1)
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis
            // The extra second lands past midnight, so at 23:59:30 the delay is 31 seconds; the
            // floor of one second keeps the loop from spinning if the clock is already past the
            // target.
            delay((next - System.currentTimeMillis() + 1_000L).coerceAtLeast(1_000L))
            if (followingToday) date = Date()
        }
    }
    var records by remember { mutableStateOf<Map<String, JSONObject>>(emptyMap()) }
    var loadError by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        try {
            // Loaded once per dialog on the IO dispatcher; on failure records stays empty and the
            // error message replaces the entry text.
            records = withContext(Dispatchers.IO) { DailyWatchwordLoader(context).load() }
        } catch (e: Exception) {
            loadError = e.message
        }
    }
    // Locale.US fixes the digits and form of the lookup key, so the key matches regardless of the
    // device language.
    val key = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)
    val entry = records[key]

    // Moving by days turns off following today; Calendar.add rolls over month and year ends, so
    // one step back from the first of a month gives the previous month's last day.
    fun step(days: Int) {
        followingToday = false
        date = Calendar.getInstance().apply {
            time = date
            add(Calendar.DAY_OF_MONTH, days)
        }.time
    }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Text("Die Losungen", style = MaterialTheme.typography.headlineSmall)
            Row {
                TextButton({ step(-1) }) { Text("‹") }
                TextButton({
                    val c = Calendar.getInstance().apply { time = date }
                    // Calendar.MONTH is zero-based, like the month the picker expects and returns,
                    // so no adjustment is needed.
                    DatePickerDialog(context, { _, y, m, d ->
                        followingToday = false
                        // set(y, m, d) keeps the current time of day, which does not matter
                        // because only the date part forms the key.
                        date = Calendar.getInstance().apply { set(y, m, d) }.time
                    }, c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH]).show()
                }) { Text(DateFormat.getDateInstance(DateFormat.LONG).format(date)) }
                TextButton({ step(1) }) { Text("›") }
            }
            if (entry != null) {
                Text(entry.optString("occasion"), style = MaterialTheme.typography.labelLarge)
                Text("LOSUNG", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                Text(entry.optString("oldText"), style = MaterialTheme.typography.titleLarge)
                Text(entry.optString("oldReference"), style = MaterialTheme.typography.bodySmall)
                HorizontalDivider()
                Text("LEHRTEXT", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                Text(entry.optString("newText"), style = MaterialTheme.typography.titleLarge)
                Text(entry.optString("newReference"), style = MaterialTheme.typography.bodySmall)
            } else Text(loadError ?: "Für diesen Tag liegt noch keine Losung vor.")
            // Returns to the current date and resumes the midnight update.
            TextButton({ date = Date(); followingToday = true }) { Text("Heute") }
            TextButton({ uriHandler.openUri("https://www.herrnhuter.de") }) { Text("herrnhuter.de") }
            TextButton({ uriHandler.openUri("https://www.losungen.de") }) { Text("losungen.de") }
        }
    }
}
