/*
 * Builds the form for creating a group: a name, an optional description, an optional image picked
 * from the device, and members chosen from the contact list. The form fields live in local Compose
 * state. The view model supplies the contacts, a busy flag and an error message, and it receives
 * the whole form through createGroup together with the onGroupCreated callback. Contacts are
 * loaded and any old error is cleared once, when the screen first enters composition. The create
 * action is enabled only while the name is not blank and no work is running.
 */
package com.garvetor.android.ui.screens.groups.create

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.garvetor.android.ui.screens.chat.ChatViewModel
import com.garvetor.android.ui.theme.Primary

/**
 * The view model defaults to the one from viewModel(), which is scoped to the current
 * ViewModelStoreOwner. onGroupCreated is not called here; it is handed to createGroup unchanged.
 */
@Composable
fun CreateGroupScreen(
    onBackClick: () -> Unit,
    onGroupCreated: (String) -> Unit,
    viewModel: ChatViewModel = viewModel()
) {
    // remember keeps these values across recompositions but not across configuration changes, so a
    // rotation empties the form.
    var groupName by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    // Collected as state so that the button recomposes whenever the view model starts or finishes
    // work.
    val isCreating by viewModel.isWorking.collectAsState()
    // A non-null value is shown in the error colour between the description and the member list.
    val error by viewModel.error.collectAsState()

    // Null means no image is chosen, and the value is passed to createGroup as it is.
    var image by remember { mutableStateOf<Uri?>(null) }
    // GetContent delivers null when the user cancels; a cancelled pick keeps the image chosen
    // before.
    val imagePicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { it?.let { image = it } }

    // === MITGLIEDER STATE ===
    val contacts by viewModel.contacts.collectAsState()
    // A Set cannot hold the same contact twice, and ticking or unticking a box builds a new set,
    // which triggers recomposition.
    var selectedIds by remember { mutableStateOf<Set<String>>(emptySet()) }

    // Beim Erstellen der UI einmal ausführen (kein Key → kein Re-Run)
    LaunchedEffect(Unit) {
        // clearError keeps a message left over from an earlier action on the shared view model
        // from appearing on this fresh form.
        viewModel.loadContacts()
        viewModel.clearError()
    }


    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = { IconButton(onClick = onBackClick) { } },
                actions = {
                    TextButton(
                        onClick = { viewModel.createGroup(groupName, description, selectedIds.toList(), image, onGroupCreated) },
                        enabled = groupName.isNotBlank() && !isCreating
                    ) {
                        // The label colour follows only the blank-name rule: it is Primary once
                        // the name has non-blank text and Gray otherwise.
                        Text(
                            text = "Erstellen",
                            color = if (groupName.isNotBlank()) Primary else Color.Gray,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier
                    .size(100.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .clickable { imagePicker.launch("image/*") },
                contentAlignment = Alignment.Center
            ) {
                // Crop scales the chosen picture to cover the whole circle and cuts off any
                // overflow instead of letterboxing it.
                if (image != null) {
                    AsyncImage(
                        model = image,
                        contentDescription = "Ausgewähltes Bild",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Icon(
                        imageVector = Icons.Default.CameraAlt,
                        contentDescription = null,
                        modifier = Modifier.size(32.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            )
            {
                Text(text = "Gruppenname",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium
                )
                // singleLine keeps the name on one line.
                OutlinedTextField(
                    value = groupName,
                    onValueChange = { groupName = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("") },
                    shape = RoundedCornerShape(12.dp),
                    singleLine = true
                )
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "Beschreibung (optional)",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium
                )
                // The description field has no singleLine setting, so it accepts several lines and
                // grows beyond its 100dp minimum height.
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 100.dp),
                    placeholder = { Text("") },
                    shape = RoundedCornerShape(12.dp)
                )
            }

            // The message shown here is the value of the view model's error state.
            error?.let { msg ->
                Text(msg, color = MaterialTheme.colorScheme.error)
            }

            Text("Mitglieder", modifier = Modifier.fillMaxWidth(), style = MaterialTheme.typography.titleMedium)

            // Rows are drawn with forEach inside the scrolling column rather than a lazy list, so
            // every contact row is composed at once.
            contacts.forEach { c ->
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // A contact with a null id is never in selectedIds, so its box stays
                    // unchecked, and the let ignores any tap on it.
                    Checkbox(
                        checked = c.id in selectedIds,
                        onCheckedChange = { checked ->
                            c.id?.let { id ->
                                selectedIds = if (checked) selectedIds + id else selectedIds - id
                            }
                        }
                    )
                    Text(c.fullName)
                }
            }

            // This hint is static and sits below the member list, so it scrolls together with the
            // form.
            Text(
                text = "Gruppen sind private Räume für dich und deine Freunde oder Teams.",
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
