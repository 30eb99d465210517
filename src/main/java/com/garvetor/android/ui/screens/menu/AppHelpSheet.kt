/*
 * Shows a scrollable help sheet with a fixed German FAQ and a close button. Each entry in the
 * question-to-answer list becomes a title-styled question followed by a body-styled answer. Both
 * the sheet's own dismiss request and the close button call the same onDismiss callback, so the
 * caller decides when the sheet leaves composition.
 */
package com.garvetor.android.ui.screens.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The opt-in is required because ModalBottomSheet is marked experimental in Material3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppHelpSheet(onDismiss: () -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        // Padding is applied after verticalScroll, so it sits inside the scrolled content and
        // moves with it. The scroll keeps every entry reachable on short screens.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Hilfe & Support", style = MaterialTheme.typography.headlineSmall)
            // List order is display order. The 18 dp spacing applies between every child,
            // including between a question and its own answer.
            listOf(
                "Wie finde ich meine Gemeinde?" to "Öffne im Menü „Gemeinde beitreten“. Dort kannst du deine Gemeinde suchen und beitreten.",
                "Wie starte ich einen Chat?" to "Öffne „Chat“, tippe auf das Schreibsymbol und wähle eine Person aus.",
                "Wie funktionieren Aufgaben?" to "Öffne im Chat das Plus-Menü und wähle Aufgaben. Du kannst Aufgaben übernehmen, zuweisen, abschließen und wieder öffnen.",
                "Warum fehlen manche Aktionen?" to "Einige Funktionen benötigen Gemeinde- oder Gruppenrechte. Deine Gemeindeleitung kann diese verwalten.",
                "Wie ändere ich mein Profilbild?" to "Öffne im Menü dein Profil und tippe auf das Profilbild oder die Kamera.",
                "Wie verwalte ich gemeinsame Dateien?" to "Öffne die Chat-Info und dann Dateien. Im Aktionsmenü kannst du Dateien kopieren, verschieben und umbenennen, sofern du Schreibrechte besitzt.",
            ).forEach { (question, answer) ->
                Text(question, style = MaterialTheme.typography.titleMedium)
                Text(answer, style = MaterialTheme.typography.bodyLarge)
            }
            // This calls onDismiss directly rather than first hiding a sheet state.
            TextButton(onClick = onDismiss) { Text("Schließen") }
        }
    }
}
